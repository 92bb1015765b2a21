import org.ow2.jasmine.monitoring.eos.mbeancmdmanager.service.MBeanCmdManager;
import org.ow2.jasmine.monitoring.eos.mbeancmdmanager.service.exceptions.MBeanCmdManagerException;

/**
 * Lists the MBeanCmd commands that an event switch knows, then launches one.
 * Usage: java -cp mbeancmdmanager-service/target/classes examples/MBeanCmdExample.java JMX_URL COMMAND
 */
public class MBeanCmdExample {
	public static void main(String[] args) {
		MBeanCmdManager manager = new MBeanCmdManager();
		try {
			// args[0] is the JMX URL and args[1] the command; each call opens and closes its own
			// connection.
			System.out.println(manager.getMBeanCmdInstanceNames(args[0]));
			System.out.println(manager.newCommand(args[1], args[0]));
		} catch (MBeanCmdManagerException e) {
			System.out.println(e.getMessage());
		}
	}
}
