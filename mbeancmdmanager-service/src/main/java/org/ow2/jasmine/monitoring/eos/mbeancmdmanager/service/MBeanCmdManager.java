package org.ow2.jasmine.monitoring.eos.mbeancmdmanager.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.ow2.jasmine.monitoring.eos.mbeancmdmanager.service.exceptions.MBeanCmdManagerException;

/**
 * Creates a connection to a remote event switch and runs MBeanCmd commands
 * through its manager MBean.
 */
public class MBeanCmdManager {

	/**
	 * The MBean connection
	 */
	private MBeanServerConnection mbscnx = null;

	/**
	 * The JMX connector of the connection
	 */
	private JMXConnector jmxc = null;

	/**
	 * Creates a new connection
	 * 
	 * @param jmxUrl url of the jmx server to connect to
	 * @return true if the connection was established, false otherwise
	 */
	private boolean connect(String jmxUrl) {
		System.out.println("Connecting to : " + jmxUrl + "...");
		try {
			// Any failure here, such as a malformed URL or a server that does not answer, gives
			// false and the cause is lost, so callers can only report "Bad JMX URL".
			JMXServiceURL url = new JMXServiceURL(jmxUrl);
			jmxc = JMXConnectorFactory.connect(url, null);
			mbscnx = jmxc.getMBeanServerConnection();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Closes the connection
	 */
	private void disconnect() {
		try {
			// Closes the connector of the latest connect; a failure to close is ignored.
			jmxc.close();
		} catch (IOException e) {
		}
	}

	
	/**
	 * Executes the given command on the remote switch
	 * @param command the command to launch
	 * @param jmxUrl the url of the JMX server to launch the command on
	 * @return the result of the launch if the command exists on the remote e-mob
	 * @throws MBeanCmdManagerException is thrown in case something goes wrong
	 */
	public String newCommand(String command, String jmxUrl) throws MBeanCmdManagerException {
		if (!connect(jmxUrl)) {
			throw new MBeanCmdManagerException("Bad JMX URL");
		}
		String result = command;
		ObjectName manager = null;
		try {
			// Takes the first MBean whose canonical name holds both keys. Canonical names sort
			// their keys, as in "eventswitch:name=manager,type=EventSwitch", so key order does not
			// matter.
			Set<ObjectName> objNames = mbscnx.queryNames(null, null);
			Iterator<ObjectName> iterator = objNames.iterator();
			while (iterator.hasNext()) {
				ObjectName obj = iterator.next();
				if (obj.getCanonicalName().contains("type=EventSwitch")) {
					if (obj.getCanonicalName().contains("name=manager")) {
						manager = obj;
						break;
					}
				}
			}
		} catch (IOException e1) {
			// Closes before throwing, since the finally below only covers the invoke.
			disconnect();
			throw new MBeanCmdManagerException("No MBean found");

		}
		try {
			// If no MBean matched, manager is still null here. Any failure of the call becomes
			// "Invoke failed ... ", and the connection is closed in both cases.
			result = (String) mbscnx.invoke(manager, "startMBeanCmdCommand", new Object[] {command},
				new String[] { String.class.getName()});

			return result;
		} catch (Exception e) {
			throw new MBeanCmdManagerException("Invoke failed ... ");
		} finally {
			disconnect();
		}
	}

	
	/**
	 * Gets the names of the MBeanCmd commands known by the remote switch
	 * @param jmxUrl the url of the JMX server to query
	 * @return the names of the MBeanCmd command instances
	 * @throws MBeanCmdManagerException is thrown in case something goes wrong
	 */
	public List<String> getMBeanCmdInstanceNames(String jmxUrl) throws MBeanCmdManagerException {
		if (!connect(jmxUrl)) {
			throw new MBeanCmdManagerException("Bad JMX URL");
		}
		ObjectName manager = null;
		ArrayList<String> result = new ArrayList<String>();
		try {
			Set<ObjectName> objNames = mbscnx.queryNames(null, null);
			Iterator<ObjectName> iterator = objNames.iterator();
			while (iterator.hasNext()) {
				ObjectName obj = iterator.next();
				if (obj.getCanonicalName().contains("type=EventSwitch")) {
					if (obj.getCanonicalName().contains("name=manager")) {
						manager = obj;
						break;
					}
				}
			}
		} catch (IOException e1) {
			disconnect();
			throw new MBeanCmdManagerException("No MBean found");

		}
		String[] names = null;
		try {
			names = (String[]) mbscnx.invoke(manager, "MBeanCmdCommandNames",null,null);
		} catch (Exception e) {
			throw new MBeanCmdManagerException("Invoke failed ... ");
		} finally {
			disconnect();
		}
		// Runs after the connection is closed; a null answer from the operation throws
		// NullPointerException here, outside the try.
		for(int i=0;i<names.length;i++){
			result.add(names[i]);
		}
		return result;
	}
}
