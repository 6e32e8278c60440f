/*
 * Provisions a named package through a CORBA package factory found in the naming service, using
 * values passed as JVM system properties. main initializes the ORB with the NameService property
 * as its initial reference and stores the root naming context in a static field. run reads
 * PackageName, URL and PackageFactoryName and calls exportPackage, which locates the factory under
 * Factories/<name>, creates a servant for the package and provisions it in service with the URL.
 * The static fields carry state between these calls, so main must run first.
 */
package com.evtario.pbuilder;

import com.twc.isa.PackageModule.PackageFactory;
import com.twc.isa.PackageModule.PackageFactoryHelper;
import com.twc.isa.PackageModule.PackageHelper;
import com.twc.isa.ServerModule.AdministrativeState;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

public class PackageExporter {

    static org.omg.CORBA.ORB orb;
    static String packageName = "noname.pkg";
    static String url = "invalid.url";
    static String packageFactoryName = "noname.factory";
    static NamingContextExt m_nameCtxExt;
    static PackageFactory packageFactory = null;

    static int run(org.omg.CORBA.ORB orb, String[] args) {

	try {
	
		// These replace the field defaults; a missing property yields null.
		packageName = System.getProperty("PackageName");
		url = System.getProperty("URL");
		packageFactoryName = System.getProperty("PackageFactoryName");
		dbg("exporting Package " + packageName + " using url " + url);
		exportPackage();
	

	} catch (Exception e) {

	    e.printStackTrace();
	    System.exit(1);
	}

	// Reached only on success. A failure exits the JVM with 1 inside the catch, before main can
	// destroy the ORB.
	return 0;
    }


    public static void exportPackage() {
	// locateFactory throws when the factory cannot be resolved; that and any failure below go on
	// to run(), which exits 1.
	locateFactory();
	com.twc.isa.PackageModule.Package packageObj = PackageHelper.narrow(packageFactory.createServant(packageName));
	packageObj.provision(AdministrativeState.as_InService, url);
	dbg(packageName + " exported " );
    }


    public static void locateFactory() {
	try {
	    // Resolves to the name Factories/<factory>, where the first component has kind Context and
	    // the last has kind Factory.
	    String[] keys = { "Factories", packageFactoryName };
	    org.omg.CORBA.Object packageFactoryObj = getFactoryObject(keys);
	    packageFactory = PackageFactoryHelper.narrow(packageFactoryObj);
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    public static org.omg.CORBA.Object getFactoryObject(String[] keys) throws Exception {

	int keysLen = keys.length;
	// All keys except the last are resolved as nested contexts; the last is then looked up in that
	// context as a Factory entry.
	NamingContextExt factoryCtx = getContext(keys, keysLen - 1);
	NameComponent[] nc = new NameComponent[1];
	nc[0] = new NameComponent(keys[keysLen - 1], "Factory");
	org.omg.CORBA.Object obj = factoryCtx.resolve(nc);
	
	if (obj == null) {
	    throw new RuntimeException("Factory was null");
	}
	
	return obj;
    }

    
            private static org.omg.CosNaming.NamingContextExt getContext(String[] keys, int scope)
                throws Exception {

                // Builds a compound name from the first scope keys, each of kind Context, and
                // resolves it from the root context that main stored in m_nameCtxExt.
                NameComponent[] nc = new NameComponent[scope];
		
                for (int j = 0; j < scope; j++)
                    nc[j] = new NameComponent(keys[j], "Context");
		
                return NamingContextExtHelper.narrow(m_nameCtxExt.resolve(nc));
            }
    

    public static void main(String[] args) {

	int ret = 0;
	try {
	    Properties props = new Properties();
	    // If the NameService system property is absent, Properties.setProperty throws
	    // NullPointerException, and the catch turns that into exit code 1.
	    props.setProperty("ORBInitRef.NameService", System.getProperty("NameService"));
	    orb = org.omg.CORBA.ORB.init(new String[0], props);
	    
	    m_nameCtxExt  = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));

		ret = run(orb, args);

	} catch (Exception e) {

	    e.printStackTrace();
	    ret = 1;

	}

	if (orb != null) {
	    try {
	    	orb.destroy();

	    } catch (Exception e) {

		e.printStackTrace();
		ret = 1;
	    }

	}
	// ret is 0 only if run returned and the ORB was destroyed without error.
	System.exit(ret);

    }

    static void dbg(String s) {
	System.out.println("->" + s);
    }
}
