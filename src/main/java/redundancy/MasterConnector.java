/*
 * Connects this node to a master Group through a ConnectionBean and ties that connection to the
 * component's start and stop. doStart runs the base start and then connects; doStop runs the base
 * stop, then closes the group and releases it from the bean. When enabled, onConnected reports an
 * alarm and lets the group handle the new connection before the base class is told.
 */
package redundancy;

import app.net.AlarmReporter;
import app.net.HostPortAddress;

import connection.ConnectionBean;



import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class MasterConnector extends ManagedConnector
{
	private static final Logger LOG = Log.getLogger(MasterConnector.class);

	private ConnectionBean bean;
	private HostPortAddress masterInfo = null;
	private boolean enabled = true; 
	/**
	 * Creates and adds its own bean. It is called only from the masterInfo constructor.
	 */
	private MasterConnector(Group target)
	{
		super(target);
		bean = new ConnectionBean();
		addBean(bean);
	}

	/**
	 * Keeps the caller's bean without passing it to addBean.
	 */
	public MasterConnector(ConnectionBean bean, Group target)
	{
		super(target);
		this.bean = bean;
	}
	
	public MasterConnector(Group target, HostPortAddress masterInfo) {
		this(target);
		this.masterInfo = masterInfo;
	}
	
	@Override
	public void doStart() throws Exception
	{
		super.doStart();
		
		connectToMaster(group);
	}

	public void connectToMaster(Group target)
	{
		String stackTrace = ThreadUtils.stackTraceOf(Thread.currentThread());
		boolean printFlag = false;
		if(stackTrace.indexOf("TemporaryClient") > 0){
			System.out.println("???????????? Modified Redundancy Setting Step 8");
			printFlag = true; 
		}
		// With no address nothing is connected and only a debug line is logged.
		if(target.getAddr() != null){
			if(printFlag)
				System.out.println("???????????? Modified Redundancy Setting Step 9 "+target.getAddr().getHost()+"/"+target.getAddr().getPort());
			target.connect(bean, this, masterInfo);
			LOG.debug(" Connectting to master: {}", target.getAddr());
		}
		else
			LOG.debug("Cannot make a new connection to Master(Master address is null). ");
	}
	
	@Override
	public void onConnected(Group target){
		// A disabled connector skips the alarm and handleConnected but still passes the event to
		// the base class.
		if(enabled){
			try{
				AlarmReporter.getInstance().report("0.0.0.0", "Trigger onConnected : "+target.getAddr().getHost(), "busEvent", "666", "StackTrace", ""+ThreadUtils.stackTraceOf(Thread.currentThread()));
			}catch(Exception ex){}
			System.out.println("VWVWVWVWVWVWV To "+target.getPeer().getAppConnection().getRemoteAddr()+" TCP Connection was created ");
			target.handleConnected();
		}
		
		super.onConnected(target);
	}
	
	@Override
	public void doStop() throws Exception
	{
		super.doStop();
		
		disconnect(group);
	}
	
	public void disconnect(Group target)
	{
		target.close();
		// The group is closed before release. A failing release is printed rather than thrown, so
		// doStop still completes.
		try
		{
			bean.release(target);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void clearBean(){
		if(bean != null){
			bean.clear();
		}
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
}
