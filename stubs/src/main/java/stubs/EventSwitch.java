package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * STAND-IN for the remote JASMINe event switch, which is not part of this
 * project. It only serves, over JMX on localhost, a manager MBean
 * (type=EventSwitch, name=manager) that answers the two operations that
 * MBeanCmdManager calls, from the command names it is given. It launches
 * nothing: it only names the command it was asked to start.
 */
public class EventSwitch {

	/**
	 * The manager MBean's interface
	 */
	public interface ManagerMBean {
		String startMBeanCmdCommand(String command);

		String[] MBeanCmdCommandNames();
	}

	/**
	 * The manager MBean
	 */
	public static class Manager implements ManagerMBean {
		private final String[] names;

		public Manager(String[] names) {
			this.names = names;
		}

		public String startMBeanCmdCommand(String command) {
			if (!Arrays.asList(names).contains(command)) {
				throw new IllegalArgumentException("Unknown MBeanCmd command: " + command);
			}
			return "Started MBeanCmd command " + command;
		}

		public String[] MBeanCmdCommandNames() {
			return names.clone();
		}
	}

	private final Registry registry;
	private final JMXConnectorServer server;

	/**
	 * Starts the event switch on localhost
	 * 
	 * @param port port of the RMI registry
	 * @param names names of the known MBeanCmd command instances
	 * @throws Exception if the server could not start
	 */
	public EventSwitch(int port, String... names) throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		RMIServerSocketFactory local = new RMIServerSocketFactory() {
			public ServerSocket createServerSocket(int p) throws IOException {
				return new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
			}
		};
		registry = LocateRegistry.createRegistry(port, null, local);
		MBeanServer mbs = MBeanServerFactory.newMBeanServer();
		mbs.registerMBean(new Manager(names), new ObjectName("eventswitch:type=EventSwitch,name=manager"));
		Map<String, Object> env = Collections.<String, Object>singletonMap(
				RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, local);
		server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(getUrl(port)), env, mbs);
		server.start();
	}

	public static String getUrl(int port) {
		return "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
	}

	/**
	 * @return the number of JMX connections open on the switch
	 */
	public int connections() {
		return server.getConnectionIds().length;
	}

	public void stop() throws IOException {
		server.stop();
		UnicastRemoteObject.unexportObject(registry, true);
	}

	/**
	 * @param args the port, then the names of the known MBeanCmd command instances
	 */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		new EventSwitch(port, Arrays.copyOfRange(args, 1, args.length));
		System.out.println(getUrl(port));
		Thread.currentThread().join();
	}
}
