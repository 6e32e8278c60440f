//
//  Stand-in for the package server, which is outside code: it binds a PackageFactory under
//  Factories in the naming service and prints each provision call. It fetches and ingests nothing.
//
import com.twc.isa.PackageModule.PackageFactoryPOA;
import com.twc.isa.PackageModule.PackagePOA;
import com.twc.isa.ServerModule.AdministrativeState;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class PackageServer {

	static POA poa;

	static class PackageServant extends PackagePOA {
		private final String name;

		PackageServant(String name) { this.name = name; }

		public void provision(AdministrativeState state, String url) {
			System.out.println("provision " + name + " " + state + " " + url);
		}
	}

	static class FactoryServant extends PackageFactoryPOA {
		public org.omg.CORBA.Object createServant(String name) {
			try {
				return poa.servant_to_reference(new PackageServant(name));
			} catch (Exception e) {
				throw new org.omg.CORBA.INTERNAL(e.toString());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		props.setProperty("ORBInitRef.NameService", System.getProperty("NameService"));
		ORB orb = ORB.init(new String[0], props);
		poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		poa.the_POAManager().activate();

		NamingContextExt root = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
		NameComponent[] factoriesName = { new NameComponent("Factories", "Context") };
		NamingContext factories;
		try {
			factories = root.bind_new_context(factoriesName);
		} catch (AlreadyBound e) {
			factories = NamingContextHelper.narrow(root.resolve(factoriesName));
		}
		String factoryName = System.getProperty("PackageFactoryName");
		factories.rebind(new NameComponent[] { new NameComponent(factoryName, "Factory") },
			poa.servant_to_reference(new FactoryServant()));

		System.out.println("PackageServer ready: factory " + factoryName);
		orb.run();
	}
}
