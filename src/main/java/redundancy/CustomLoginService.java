/*
 * The comm control toward a peer other than the primary (manager index above 0): it dials the peer
 * at its own address through a connection bean of its own.
 */
package redundancy;

public class CustomLoginService extends MasterConnector {
	public CustomLoginService(Group target) {
		super(target, null);
	}
}
