/*
 * Replicates this server's database writes to a peer's Derby network server, and on the other side
 * restores a full copy received from that peer. Records in the shared queue are drained one at a
 * time by run on the "Redundancy" thread. Each record is applied to the peer's main or log
 * database and committed together with an update of the peer's Timestamp row. On failure the
 * record is put back, queueActive is switched off and a poll task is dispatched to take over.
 * onStart uses needFullCopy to choose between resuming the queue and sending backups of both
 * databases. onFullDbReceived restores such backups locally, guarded by a touch file so an
 * interrupted restore can be resumed. The connections, statements, queueActive, pendingSync and
 * globalTmStamp are shared between the caller threads and the run loop, and the synchronized
 * blocks only partly cover them.
 */
package com.obterel.KX.manager.main;

import app.db.BackupWriter;
import app.db.DerbyDatabase;
import app.db.LogDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import app.net.Probe;
import app.event.ControlEvent;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.security.Credential;

import redundancy.DeviceIdentity;
import redundancy.Formatter;
import redundancy.Group;
import redundancy.RedundancyListener;
import redundancy.RedundancyManager;
import redundancy.ServerGroup;
import redundancy.ThreadUtils;
import app.daemon.BackupSettings2;
import app.daemon.GlobalSettings;
import app.devicedb.LogStore;
import encoding.BeanFactory;

/**
 * onStart, stop and handle are the listener callbacks; run is the body of the single thread
 * started by startThread.
 */
public class RedundantDbThread implements Runnable, RedundancyListener
{
	/**
	 * Incremented by every simulateConnect call and used only in its log lines.
	 */
	public static int simulateCount = 0;
    private static final Logger LOG = Log.getLogger(RedundantDbThread.class);
    /**
     * Bit 0x10 turns on the extra timestamp reads and debug logs in run, needFullCopy and
     * getGlobalTmStamp; nothing shown here changes it from zero.
     */
    private static int debugFlags = 0;
    
    // We cannot embed connection to local db, it will always be master itself, it has no reseion to come to here.
    private static final String driver = "org.apache.derby.jdbc.ClientDriver";
    /**
     * Embedded form, used with a local directory path in isDbChanged and restoreDatabase, unlike
     * url, which always addresses the peer's network server.
     */
    private static final String protocol = "jdbc:derby:";

	private static final String dbName = "KeDB";
	private static final String logDbName = "KeLogDB";
	private static final String dbUser = "user1";
    /**
     * Worked out once at class load from an MD5 hex digest with its first four characters dropped;
     * isDbChanged repeats the same expression inline, so the two must be changed together.
     */
    private static final String dbPassword = Credential.MD5.digest("DB_SECRET_PLACEHOLDER").substring(4);
    /**
     * Set once by startThread; a non-null value keeps later calls from starting a second thread.
     */
    private Thread mThread = null;
    
	/**
	 * Relative to the process working directory. Its presence means a full restore was started and
	 * not finished, and readTouchFile resumes from it.
	 */
	private static final String touchFileName = "touchIt.tmp";
    /**
     * Static guard for loadDriver; restoreDatabase and isDbChanged clear it so that Class.forName
     * runs again.
     */
    private static boolean driverLoaded = false;
    /**
     * Replaced by onStart with the port the peer announces; setHost reuses it but never changes
     * it.
     */
    private int port = 61527;
    /**
     * Always ends in "/" so that dbName or logDbName can be appended directly to form the JDBC
     * URL.
     */
    private String url = "jdbc:derby://10.0.90.32:61527/";

    public void setHost( String host ) {
    	if( port > 0 )
            url = "jdbc:derby://" + host + ":" + port + "/";
    	else
            url = "jdbc:derby://" + host + ":61527/";
        
    	this.host = host;
    	// Diagnostic output to stdout, naming the new URL and the calling thread.
    	System.out.println( "[@][@][@] " + url + "\r\n"+ThreadUtils.stackTraceOf(Thread.currentThread()) );
    }
    
    /**
     * Null means not connected; run and connect both test for null to decide whether to reconnect.
     */
    private Connection dbConnection = null;
    private Connection logConnection = null;
    /**
     * Made once per connection and reused for every plain SQL update and for the Timestamp row
     * update.
     */
    private Statement dbStatement = null;
    private Statement logStatement = null;
    /**
     * Gate for the run loop: while false, run only sleeps and records stay in the queue. Error
     * paths, stop and a recovered connection turn it off; onStart and onFullDbCopyFinished turn it
     * on.
     */
    private volatile boolean queueActive;
    public RedundancyHandler handler = null;
    /**
     * Timestamp of the last record taken from the queue. needFullCopy compares it with the
     * standby's timestamp, and notifyStandbySynced sends it.
     */
    private long globalTmStamp;

    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * When true, needFullCopy always asks for a full copy whatever the timestamps are.
     */
    boolean restoring = false;
    
    private String host = "";
    private boolean enabled = false;
    
    /**
     * Armed by onStart and requestSync. The run loop clears it the first time it finds the queue
     * empty and sends globalTmStamp to the standby once.
     */
    private boolean pendingSync;
    
    /**
     * Volatile because touch writes it and getLastActiveTime may read it from other threads
     * without a lock.
     */
    private volatile long lastActiveTime = 0;
    /**
     * Reset to zero by touch and resetCounter; incrementCounter raises it with wraparound.
     */
    private final AtomicLong counter = new AtomicLong(0);

    private int managerId;

    /**
     * Paths of the temporary backup files created by a full copy in onStart. The live list is
     * returned and nothing here removes entries.
     */
    private List<String> backupFiles = new ArrayList<String>();
    public List<String> getBackupFiles() {
    	return backupFiles;
    }
    
    @Override
    public String toString() {
    	// Names the calling thread, not mThread, so the result depends on who calls toString.
    	return "KW's Thread #"+Thread.currentThread().getName();
    }

    /**
     * Receives this instance. run takes records with pollLastOrNull and puts failed ones back with
     * enqueueLast. needFullCopy treats peekLast as the oldest record and peekFirst as the newest.
     */
    public BoundedRecordQueue queue = new BoundedRecordQueue(this);

    /**
     * Set to the server log store when onStart takes the full-copy path, and used to write both
     * backups.
     */
    public LogStore backupSource;
    
    /**
     * Must run before onStart. A zero timestamp makes needFullCopy ask for a full copy until a
     * record has been processed.
     */
    public void init(int managerId) {
    	this.managerId = managerId;
        queueActive = false;
        setGlobalTmStamp(0 );
        pendingSync = false;
        loadDriver();
    }
    
    public boolean isEnabled() {
        // Stays false while redundancy is disabled, even if setEnabled(true) was called earlier.
        return enabled && !isRedundancyDisabled();
    }

    public void setEnabled(boolean enabled) {
        // Disabling, whether explicitly or because of secondary mode, drops every queued record.
        this.enabled = enabled && !isRedundancyDisabled();
        if (!this.enabled) queue.clearItems();
    }
    
    private boolean isRedundancyDisabled() {
        // Manager 0 is never disabled; any other manager is disabled while the server group is in
        // secondary mode.
        return managerId!=0 && ServerGroup.getInstance().isSecondaryMode();
    }

    public void touch() {
        // Marks activity and restarts the counter, so the counter measures increments since the
        // last touch.
        lastActiveTime = System.currentTimeMillis();
        counter.set(0); // reset counter to 0
    }
    
    /**
     * Lock-free increment: reads the value, works out the successor and retries when another
     * thread changed it in between. It wraps to 0 once the value reaches Long.MAX_VALUE-1, so
     * MAX_VALUE-2 becomes MAX_VALUE-1 and MAX_VALUE-1 becomes 0.
     */
    final void incrementCounter() {
    	while( true ) {
            long l = counter.get();
            long newValue;
            if( (l>=Long.MAX_VALUE-1) )
                newValue = 0;
            else
                newValue = l+1;
            if( counter.compareAndSet(l, newValue) )
                return;
    	}
    }
    
    public long getLastActiveTime() {
        return lastActiveTime;
    }
    
    public long getCounter() {
        return counter.get();
    }
    
    /**
       return the renewed counter which is 0
    */
    public long resetCounter() {
        // Always returns 0 after clearing the counter.
        counter.set(0);
        return 0;
    }

    public int getQueueSize() { return queue.size(); }

    /**
     * Points the host at the peer server address of this manager's routing entry. Used after
     * connection-refused errors, since the peer address may have changed. Any failure is only
     * printed and the old host is kept.
     */
    public void refreshHost() {
        try {
            RedundancyManager md = ServerMain.getServerGroup().getManagerOrNull(managerId);
            if( md!=null )
                setHost(md.getPeerServer().getAddr().getHost());
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens one client connection with the class credentials to a fixed host at the given port and
     * prints before and after. Nothing is stored on an instance and no exception leaves the
     * method.
     */
    static public void simulateConnect( int port )
    {
    	simulateCount++;
    	System.out.println( simulateCount + "$~$~$~$ Start Simulate create database connection : 10.0.91.206 : " + port);
		try
		{
	    	Properties props = new Properties();
	        props.put("user", dbUser);
	        props.put("password", dbPassword);
	        String url = "jdbc:derby://10.0.91.20:" + port + "/";
	    	Connection simulateDbConnection = DriverManager.getConnection(url+dbName, props);
	    	try {
            simulateDbConnection.setAutoCommit(false);
	        Statement simulateDbStatement = simulateDbConnection.createStatement();
	        simulateDbStatement.close();
	    	} finally {
	    		simulateDbConnection.close();
	    	}
		} catch( Exception e )
		{
			e.printStackTrace();
		}
    	System.out.println( simulateCount + "$~$~$~$ End Simulate create database connection : 10.0.91.206 : " + port);
    }
	/**
	 * Opens the main database connection and then the log database connection, each only if it is
	 * currently null. Each attempt is preceded by a 3-second TCP probe, and an unreachable peer
	 * makes the method return quietly. Callers must check the connection fields afterwards,
	 * because no failure is reported to them.
	 */
	public void connect() {
		if( dbConnection==null ) {
            // The probe avoids waiting on the JDBC driver when nothing listens on host:port.
            if( !isReachable(host, port, 3000) )
                return;
			try {
		    	Properties props = new Properties();
		        props.put("user", dbUser);
		        props.put("password", dbPassword);
		    	dbConnection = DriverManager.getConnection(url+dbName, props);
	            System.out.println("RedundantThread Connected to and created database " + dbName+" "+url);
                // Auto-commit is off so that run can commit each record together with its
                // Timestamp row update.
                dbConnection.setAutoCommit(false);
		        dbStatement = dbConnection.createStatement();
			} catch( SQLException ex ) {
                // SQL state 08001 means the client could not establish the connection. The code
                // drops both connections, looks the peer address up again and retries exactly
                // once; a second failure is ignored.
                if( ex.getSQLState().equals("08001") ) {
                    closeConnections();
                    refreshHost();
                    if( !isReachable(host, port, 3000) )
                        return;
                    try {
                        Properties props = new Properties();
                        props.put("user", dbUser);
                        props.put("password", dbPassword);
                        dbConnection = DriverManager.getConnection(url+dbName, props);
                        System.out.println("RedundantThread Connected to and created database " + dbName+" "+url);
                        dbConnection.setAutoCommit(false);
                        dbStatement = dbConnection.createStatement();
                    }
                    catch( SQLException ex1 ) {
                    }
                }
                else
                    closeConnections();
                ex.printStackTrace();
			}
		}
		
		// Reached even after a failed main connection, so the log connection can be open while
		// dbConnection is null; run checks every field it uses.
		if( logConnection==null ) {
            if( !isReachable(host, port, 3000) )
                return;
			try {
		    	Properties props = new Properties();
		        props.put("user", dbUser);
		        props.put("password", dbPassword);
		        logConnection = DriverManager.getConnection(url+logDbName, props);
		        System.out.println("RedundantThread Connected to and created database " + logDbName+" "+url);
                logConnection.setAutoCommit(false);
        		logStatement = logConnection.createStatement();
			} catch( SQLException ex ) {
                // Any log database failure also closes the main connection, so the next call
                // reopens both.
                closeConnections();
                ex.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized on this, like the record-applying blocks in run, so connections are not closed
	 * in the middle of a record. The fields are nulled in finally blocks so that connect will
	 * reopen them; the statements are left as they are.
	 */
	public synchronized void closeConnections() {
		if( dbConnection!=null )
			try {
				dbConnection.close();
            }
			catch( SQLException ex ) {
			}
            finally {
                dbConnection = null;
            }
		if( logConnection!=null )
			try {
				logConnection.close();
			}
			catch( SQLException ex ) {
                return;
			}
            finally {
                logConnection = null;
            }
	}
	
	public Connection getDbConnection() {
		return dbConnection;
	}

	public Connection getLogConnection() {
		return logConnection;
	}

	public Statement getDbStatement() {
		return dbStatement;
	}

	public Statement getLogStatement() {
		return logStatement;
	}

    /**
     * Walks the chain built by getNextException and prints the state, vendor code and message of
     * each link to stderr.
     */
    public static void printSqlException(SQLException ex) {
        SQLException nextExeption;

        while (ex != null) {
            System.err.println("\n----- SQLException -----");
            System.err.println("  SQL State:  " + ex.getSQLState());
            System.err.println("  Error Code: " + ex.getErrorCode());
            System.err.println("  Message:    " + ex.getMessage());
            nextExeption = ex.getNextException();
            ex = nextExeption;
        }
    }

    /**
     * Loading the Derby client driver class registers it with DriverManager. When loading fails,
     * driverLoaded stays false, so the next call tries again.
     */
    protected static void loadDriver() {
    	if( driverLoaded )
    		return;
        try {
            Class.forName(driver).newInstance();
            System.out.println("Loaded the appropriate driver");
            driverLoaded = true;
        } catch (ClassNotFoundException cnfe) {
            System.err.println("\nUnable to load the JDBC driver " + driver);
            System.err.println("Please check your CLASSPATH.");
            cnfe.printStackTrace(System.err);
        } catch (InstantiationException ie) {
            System.err.println("\nUnable to instantiate the JDBC driver " + driver);
            ie.printStackTrace(System.err);
        } catch (IllegalAccessException iae) {
            System.err.println("\nNot allowed to access the JDBC driver " + driver);
            iae.printStackTrace(System.err);
        }
    }
    
    /**
     * Compares the HTTP, HTTPS and device interface ports of the running settings with those in
     * the GLOBAL row of the extracted backup at restorePathDb. Returns true only when at least one
     * differs. Any failure gives false. The finally block always shuts that embedded database down
     * so its files can be restored over.
     */
    private boolean isDbChanged( String dbName,String restorePathDb )
    {
        Connection conn = null;
        Statement stmt = null;
    	Properties props = new Properties();
        props.put("user", "user1");
        props.put("password", Credential.MD5.digest("DB_SECRET_PLACEHOLDER").substring(4));
    	try
    	{
    		// Read before the restore replaces the local database; afterwards these would already
    		// be the backup's values.
    		GlobalSettings gSetting = ServerMain.getDatabaseService().getGlobalSettings();
    		int srcHttp = gSetting.getHttp();
    		int srcHttps = gSetting.getHttps();
    		int srcDeviceInterfacePort = gSetting.getDeviceInterfacePort();
    		
    		driverLoaded = false;
            loadDriver();
            conn = DriverManager.getConnection( protocol + restorePathDb + "/KeDB", props);
            stmt = conn.createStatement();
            ResultSet result = stmt.executeQuery("select ITEMJSONVALUE from KETABLESETTINGBASIC where ITEMNAME = 'GLOBAL' ");
            String szJson = "";
            if (result.next()) {
                szJson = result.getString(1);
            }
            result.close();
            // A missing or empty GLOBAL row counts as default settings, so a backup that never
            // stored them is compared against the defaults.
            if( szJson != null && szJson.length() > 0 )
            {
            	gSetting = BeanFactory.fromJson(GlobalSettings.class, szJson);
            }
            else
            {
            	gSetting = GlobalSettings.getDEFAULT();
            }
            
            int destHttp = gSetting.getHttp();
    		int destHttps = gSetting.getHttps();
    		int destDeviceInterfacePort = gSetting.getDeviceInterfacePort();
    		// Example: local ports 80, 443 and 9000 against backup ports 80, 443 and 9001 give
    		// true, which makes onFullDbReceived restart the service.
    		if( destHttp == srcHttp && destHttps == srcHttps && destDeviceInterfacePort == srcDeviceInterfacePort )
    		{
    			return false;
    		}
    		else
    		{
    			return true;
    		}
    	} catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
        	if( stmt != null )
        	{
        		try
        		{
        			stmt.close();
        		} catch( Exception e )
        		{}
        	}
        	
        	if( conn != null )
        	{
        		try{
        			conn.close();
        		}catch( Exception e )
        		{}
        	}
        	
        	try
        	{
        		// Derby reports a successful database shutdown by throwing an SQLException, so the
        		// stack trace printed here is expected.
        		conn = DriverManager.getConnection(protocol + restorePathDb + "/KeDB;shutdown=true", props);
        	} catch( Exception e )
        	{
        	    e.printStackTrace();
        	}
        }
        
        return false;
    }
    
    /**
     * Restores the embedded database dbName from backupPath/dbName. For example, dbName "KeDB"
     * with backupPath "/b" opens "jdbc:derby:KeDB;restoreFrom=/b/KeDB". On success the safety copy
     * at restorePath is deleted; on failure manualRestore copies the directory over instead.
     * backupPath is always deleted at the end.
     */
    public void restoreDatabase(String dbName,String backupPath,String restorePath) {
    	driverLoaded = false;
        loadDriver();
    	Properties props = new Properties();
        props.put("user", "user1");
        props.put("password", dbPassword);
        String strRestoreDb = protocol + dbName + ";restoreFrom=" + backupPath + "/" + dbName;
        try {
            Connection conn = DriverManager.getConnection(strRestoreDb, props);
            try {
                conn.commit();
            } finally {
                conn.close();
            }
            
            try
            {
            	// restorePath is null when backupDatabase found no existing database or failed to
            	// copy it, and there is nothing to delete then.
            	if( restorePath != null )
            	{
            		org.apache.commons.io.FileUtils.deleteDirectory( new File(restorePath) );
            	}
            }
            catch( Exception e ) {
            	e.printStackTrace();
            }
        }
        catch( SQLException sqle ) {
            LOG.debug("[No{}] database {} is failed to restore.",managerId, backupPath + "/" + dbName);
        	sqle.printStackTrace();
        	// The directory copy reads from backupPath, so it must happen before the deletion
        	// below.
        	manualRestore( backupPath + "/" + dbName,dbName);
        }
        
        // delete restore path
        try {
			// Runs on both the success and the fallback path, so the extracted copy never outlives
			// the call.
			FileUtils.deleteDirectory(new File(backupPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Replaces user.dir/dbType with a copy of restoreDir. The existing directory is deleted with
     * up to five tries 300 ms apart, since files may still be in use. The directory is then
     * recreated, and if that keeps failing the service is restarted instead of copying.
     */
    private void manualRestore(String restoreDir,String dbType)
    {
    	try {
        	String tempFileName = System.getProperty("user.dir");
    		if (!tempFileName.endsWith(File.separator)) {
    			tempFileName += File.separator;
    		}
    		String szDbPath = tempFileName + dbType;
    		File dstDir = new File(szDbPath);
			if (dstDir.exists()) {
				System.out.println(dbType + ":  <%><%><%> manually restore database step1 <%><%><%> ");
				for( int i=0;i<5;i++ ) {
	    			try {
		    			// 清除目录下的文件
		    			FileUtils.cleanDirectory(dstDir);
		    			FileUtils.deleteDirectory(dstDir);
		    			System.out.println(dbType + ":  <%><%><%> manually restore database step2 <%><%><%> ");
		    			break;
	    			}
	    			catch( Exception e ) {
	    				e.printStackTrace();
	    				Thread.sleep(300);
	    			}
	    		}
			}
			// nRet counts failed creations. The continue is taken while nRet is 10 or less, so the
			// eleventh failure leaves nRet at 11, breaks out of the loop and triggers the restart
			// below.
			int nRet = 0;
			while( true ) {
			    if( !dstDir.exists() ) {
					try {
						FileUtils.forceMkdir(dstDir);
						System.out.println(dbType + ":  <%><%><%> manually restore database step3 <%><%><%> ");
					}
					catch( Exception e ) {
						System.out.println(dbType + ":  <%><%><%> manually restore database step3-failed, try again <%><%><%> ");
						Thread.sleep(300);
						nRet++;
						if( nRet<=10 )
							continue;
					}
			    }
				break;
			}
			if( nRet>10 ) {
				System.out.println(dbType + ":  <%><%><%> manually restore database step3-failed 10 times, will restart service !!!");
				try {
					// Removing the touch file keeps readTouchFile from running this same restore
					// again after the restart.
					File touchFile = new File(touchFileName);
	                touchFile.delete();
	            }
	            catch( Exception ex ) {
	            }
	
				try {
					ManagerMain.restart((Runnable) null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println(dbType + ":  <%><%><%> manually restore database step3-failed 10 times, Finish restart service !!!");
				return;
			}
			// The copy is skipped when the directory still does not exist, so the database
			// directory is left missing.
			if( dstDir.exists() ) {
				System.out.println(dbType + ":  <%><%><%> manually restore database step4 <%><%><%> ");
				// 如果目标文件夹存在，则把源文件拷贝到目标文件夹中
				FileUtils.copyDirectory(new File(restoreDir), dstDir);
				System.out.println(dbType + ":  <%><%><%> manually restore database step5 <%><%><%> ");
			}
    	}
    	catch( Exception e ) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * True while an interrupted full restore is pending.
     */
    public boolean hasTouchFile() {
    	File file = new File(touchFileName);
    	return file.exists();
    }
    /**
     * Reads the whole touch file as UTF-8 text, deletes the file, and
     * passes the string to onFullDbReceived, which expects the "dbFile,logFile" form.
     */
    public void readTouchFile()
    {
    	File file = new File(touchFileName);
    	if( file.exists() ) {
            // read touch file.
            String str = null;
            try {
				str = FileUtils.readFileToString(file, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}	
    		// Deleted before the restore begins; onFullDbReceived writes a new touch file at its
    		// start.
    		file.delete();
            onFullDbReceived(str);
    	}
    }

    @Override
    public void run()
    {
        // The outer loop restarts the inner loop after an InterruptedException, so this thread
        // never ends; an interrupt only prints a trace.
        while( true ) {
            try {
                while( true ) {
                    // At most one record is taken per pass, followed by the 10 ms sleep, so
                    // draining speed is limited by the pass rate.
                    if( queueActive ) {
                        KeDbRecord record = queue.pollLastOrNull();
                        if( record!=null ) {
                            // Reports the size left after removing this record to the probe's SQL
                            // maximum.
                            Probe.recordMaxSql(queue.size());
                            String szSql = record.sql;
                            int iType = record.dbType;
                            // The record's timestamp is stored as text in the peer's Timestamp
                            // row, and readTimestamp parses it back. It is committed in the same
                            // transaction as the main database record.
                            String timestampSql = "update KeTableSettingBasic set itemJsonValue='"+record.timestamp+"' where itemName='Timestamp' ";
                            // Set as soon as the record is taken, before it is applied.
                            setGlobalTmStamp( record.timestamp );
                            // dbType 0 targets the main database and 1 targets the log database;
                            // records of any other type are taken and skipped.
                            if( iType==0 ) {
                                try {
                                    synchronized( this ) {
                                        // On reconnect, draining stops and a dispatched PollTask1
                                        // takes over. The record in hand is put back before the
                                        // continue moves to the next pass.
                                        if( dbConnection==null ) {
                                            if( isReachable(host, port, 3000) ) {
                                                connect();
                                                if( dbStatement!=null && dbConnection!=null ) {
                                                    queueActive = false;
                                                    System.out.println("VWVWVWVWVWVW Database Connection recovered, reconnected with : "+host);
                                                    try {
                                                        RedundancyManager mgr = ServerMain.getServerGroup().getManager(managerId);
                                                        ServerMain.dispatchTask( new PollTask1(this,mgr) );
                                                    }
                                                    catch( Exception e ) {
                                                        e.printStackTrace();
                                                    }
                                                    queue.enqueueLast(record);
                                                    continue;
                                                }
                                            }
                                        }
                                        if( dbStatement==null || dbConnection==null )
                                            throw new SQLException("No database connection to "+host, "08003");
                                            // Batch form. An optional delete of the whole table is
                                            // followed by one prepared statement run once per row.
                                            // Any failure rolls back the delete and the rows, and
                                            // is thrown on to the handlers below.
                                            if( record.batchRows!=null && record.batchRows.size()>0 ) {
                                                dbConnection.setAutoCommit(false);
                                                try {
                                                    if( record.clearTable ) // delete from table
                                                        dbStatement.execute("delete from "+record.table.tableName);
                                                    PreparedStatement stm = dbConnection.prepareStatement(record.preparedSql);
                                                    for( int i=0;i<record.batchRows.size();i++ ) {
                                                        Object []objs = record.batchRows.get(i);
                                                        // The table object binds each row's values using the
                                                        // record's parameter types, so each row array must
                                                        // match preparedSql's placeholders.
                                                        record.table.bindInsertValues(stm, objs, record.paramTypes);
                                                        stm.addBatch();
                                                    }
                                                    stm.executeBatch();
                                                    stm.close();
                                                }
                                                catch( Exception ex ) {
                                                    dbConnection.rollback();
                                                    throw ex;
                                                }
                                            }
                                            else if( record.table!=null && record.operation==0 ) {
                                                // Single-row form; params are bound the same way as
                                                // batch rows.
                                                PreparedStatement stm = dbConnection.prepareStatement(record.preparedSql,PreparedStatement.RETURN_GENERATED_KEYS);
                                                record.table.bindInsertValues(stm, record.params, record.paramTypes);
                                                stm.executeUpdate();
                                                stm.close();
                                            }
                                            else if( record.updateBytes ) { // update binary column
                                                // whereClause is normalised: null becomes empty, and
                                                // text without "where " (any case) gets " where "
                                                // put in front. For example, "id=5" gives "update T
                                                // set C = ? where id=5". An empty clause updates
                                                // every row of the table.
                                                String whereClause = record.whereClause;
                                                if( whereClause!=null ) {
                                                    if( !whereClause.toLowerCase().contains("where ") && !whereClause.isEmpty() )
                                                        whereClause = " where "+whereClause;
                                                }
                                                else
                                                    whereClause = "";
                                                String sql = "update "+record.tableName+" set "+record.columnName+" = ? "+whereClause;
                                                PreparedStatement psmt = dbConnection.prepareStatement(sql);
                                                psmt.setBytes(1, record.bytesValue);
                                                psmt.executeUpdate();
                                                psmt.close();
                                            }
                                            else if( record.updateClob ) { // update clob
                                                String whereClause = record.whereClause;
                                                if( whereClause!=null ) {
                                                    if( !whereClause.toLowerCase().contains("where ") && !whereClause.isEmpty() )
                                                        whereClause = " where "+whereClause;
                                                }
                                                else
                                                    whereClause = "";
                                                // With no condition the record's own sql is prepared
                                                // instead; it must have exactly one placeholder for
                                                // the CLOB.
                                                if( whereClause.length()>0 ) {
                                                    String sql = "update "+record.tableName+" set "+record.columnName+" = ? "+whereClause;
                                                    PreparedStatement psmt = dbConnection.prepareStatement(sql);
                                                    Clob newClob = dbConnection.createClob();
                                                    newClob.setString(1, record.clobValue);
                                                    psmt.setClob(1,newClob);
                                                    psmt.executeUpdate();
                                                    psmt.close();
                                                }
                                                else {
                                                    PreparedStatement psmt = dbConnection.prepareStatement(record.sql);
                                                    Clob newClob = dbConnection.createClob();
                                                    newClob.setString(1, record.clobValue);
                                                    psmt.setClob(1,newClob);
                                                    psmt.executeUpdate();
                                                    psmt.close();
                                                }
                                            }
                                            else {
                                                // Plain SQL text. State 23505, a unique key
                                                // violation, is retried through
                                                // executeInsertDeduplicated and rethrown only if
                                                // that returns a negative value. State 08001
                                                // refreshes the host and rethrows. Any other SQL
                                                // state is rethrown as well.
                                                try {
                                                    dbStatement.executeUpdate(szSql);
                                                }
                                                catch( Exception e ) {
                                                    if( !(e instanceof SQLException) ) {
                                                        throw e;
                                                    }
                                                    SQLException sqle = (SQLException)e;
                                                    if( sqle.getSQLState().equalsIgnoreCase("23505") ) {
                                                        // duplicated.
                                                        if( executeInsertDeduplicated(szSql)<0 )
                                                            throw e;
                                                    }
                                                    else if( sqle.getSQLState().equalsIgnoreCase("08001") ) {
                                                        // connection error.
                                                        refreshHost();
                                                        throw e;
                                                    }
                                                    else
                                                        throw e;
                                                }
                                            }
                                            // The Timestamp update and the commit come last, so
                                            // the record and the new timestamp become visible
                                            // together.
                                            dbStatement.executeUpdate(timestampSql);
                                            dbConnection.commit();
                                            if( (debugFlags&0x10)>0 ) {
                                                long tm = readTimestamp();
                                                LOG.debug("[No{}] commit sql to KeDB and database timestamp is set to global {}",managerId, Formatter.formatTimestamp(tm));
                                            }
                                    }
                                }
			                    catch (SQLException ex) {
			                    	// Only while the server group is active is the record put
			                    	// back and handed to PollTask2. Otherwise it is dropped and
			                    	// draining goes on. Connection-class states (0800x) also tell
			                    	// the standby handler that the connection was lost.
			                    	ex.printStackTrace();
				                    System.out.println("VWVWVWVWVWVW Failed to execute SQL : ["+record.sql+"] on "+host+" error message : "+ex.getMessage());
			                    	if( ServerMain.getServerGroup().isGroupActive() ) {
				                        queueActive = false;
				                        queue.enqueueLast(record);
                                        if( ex.getSQLState().startsWith("0800") ) {
                                            getStandbyHandler().onConnectionLost();
                                        }
                                        try {
                                            RedundancyManager mgr = ServerMain.getServerGroup().getManager(managerId);
                                            ServerMain.dispatchTask( new PollTask2(this,mgr) );
                                        }
                                        catch( Exception e ) {
                                            e.printStackTrace();
                                        }
				                    }
			                    }
			                    catch (Exception ex) {
                                    // Same recovery for non-SQL failures, without the
                                    // connection-lost notice, through PollTask3.
                                    System.out.println("VWVWVWVWVWVW Failed to execute SQL : ["+record.sql+"] on "+host+" error message : "+ex.getMessage());
			                    	if( ServerMain.getServerGroup().isGroupActive() ) {
				                        queueActive = false;
				                        queue.enqueueLast(record);
                                        try {
                                            RedundancyManager mgr = ServerMain.getServerGroup().getManager(managerId);
                                            ServerMain.dispatchTask( new PollTask3(this,mgr) );
                                        }
                                        catch( Exception e ) {
                                            e.printStackTrace();
                                        }
				                    }
                                }
                            }
                            else if( iType==1 ) { // log db
                                try {
                                    synchronized( this ) {
                                        if( logConnection==null ) {
                                            if( isReachable(host, port, 3000) ) {
                                                connect();
                                                // Recovery here needs all four fields, because the
                                                // timestamp for log records is written to the main
                                                // database.
                                                if( logStatement!=null && logConnection!=null && dbStatement!=null && dbConnection!=null ) {
                                                    queueActive = false;
                                                    System.out.println("VWVWVWVWVWVW Database Connection recovered, reconnected with : "+host);
                                                    try {
                                                        RedundancyManager mgr = ServerMain.getServerGroup().getManager(managerId);
                                                        ServerMain.dispatchTask( new PollTask4(this,mgr) );
                                                    }
                                                    catch( Exception e ) {
                                                        e.printStackTrace();
                                                    }
                                                    queue.enqueueLast(record);
                                                    continue;
                                                }
                                            }
                                        }
                                        if( logStatement==null || logConnection==null || dbStatement==null || dbConnection==null )
                                            throw new SQLException("No database connection to "+host, "08003");
                                        // The log change is committed before the Timestamp update.
                                        // A failure between the two commits leaves the log row
                                        // applied while the timestamp is not moved forward.
                                            if( record.table!=null && record.operation==0 ) { // single-row insert, bound as for the main database
                                                PreparedStatement stm = logConnection.prepareStatement(record.preparedSql);
                                                record.table.bindInsertValues(stm, record.params, record.paramTypes);
                                                stm.executeUpdate();
                                                stm.close();
                                            }
                                            else
                                                logStatement.executeUpdate(szSql);
                                            logConnection.commit();
                                            dbStatement.executeUpdate(timestampSql);
                                            dbConnection.commit();
                                            if( (debugFlags&0x10)>0 ) {
                                                long tm = readTimestamp();
                                                LOG.debug("[No{}] commit sql to KeLogDB and database timestamp is set to global {}",managerId, Formatter.formatTimestamp(tm));
                                            }
                                    }
                                }
                                catch( SQLException ex ) {
                                	ex.printStackTrace();
                                    System.out.println("VWVWVWVWVWVW Failed to execute SQL : ["+record.sql+"] on "+host+" error message : "+ex.getMessage());
                                    // Same recovery as for the main database, through PollTask5,
                                    // or PollTask6 for non-SQL failures.
                                    if( ServerMain.getServerGroup().isGroupActive() ) {
                                        queueActive = false;
                                        queue.enqueueLast(record);
                                        if( ex.getSQLState().startsWith("0800") ) {
                                            getStandbyHandler().onConnectionLost();
                                        }
                                        try {
                                            RedundancyManager mgr = ServerMain.getServerGroup().getManager(managerId);
                                            ServerMain.dispatchTask( new PollTask5(this,mgr) );
                                        }
                                        catch( Exception e ) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                    System.out.println("VWVWVWVWVWVW Failed to execute SQL : ["+record.sql+"] on "+host+" error message : "+ex.getMessage());
                                    if( ServerMain.getServerGroup().isGroupActive() ) {
                                        queueActive = false;
                                        queue.enqueueLast(record);
                                        try {
                                            RedundancyManager mgr = ServerMain.getServerGroup().getManager(managerId);
                                            ServerMain.dispatchTask( new PollTask6(this,mgr) );
                                        }
                                        catch( Exception e ) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        else if( record==null ) {
                            // The first time the queue is found empty after a sync request, the
                            // standby gets the last processed timestamp, exactly once per request.
                            if( pendingSync ) {
                                pendingSync = false;
                                notifyStandbySynced();
                            }
                        }
                    }
                    Thread.sleep(10);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}

    /**
     * Not synchronized; calls are expected from one caller at a time, such as onStart.
     */
    public void startThread() {
        if( mThread==null ) {
            mThread = new Thread(this,"Redundancy");
            mThread.start();
            LOG.debug("[No{}] Redundancy Thread started",managerId);
        }
    }

	/**
	 * Called when a standby announces itself with its host, its last applied timestamp as text and
	 * its port. It points url at the standby, starts the thread, connects and arms pendingSync.
	 * Then it either resumes queue draining or sends full backups. Any exception, including a
	 * non-numeric timestamp, ends in onStartFailed.
	 */
	@Override
	public void onStart(String host,String tmStampString, int port) {
        try {
            LOG.debug("[No{}] RedundantThread.onStart {} {}",managerId, host, Formatter.formatTimestamp(tmStampString));
            
            if( port>0 ) {
                url = "jdbc:derby://" + host + ":" + port + "/";
                this.port = port;
            }
            else {
                url = "jdbc:derby://" + host + ":61527/";
                this.port = 61527;
            }
    		this.host = host;
            startThread();
            connect();
            pendingSync = true;
            // The char is used as a 0/1 flag, not as a character; 1 means a full copy.
            char cAction = needFullCopy(tmStampString);
            if( cAction==1 ) {
                LOG.debug("[No{}] Full database copy needed.",managerId);
                getStandbyHandler().startFullCopy();
    
                backupSource = ServerMain.getLogStore();
                // Queued records are dropped because the backup taken next already contains their
                // effects.
                queue.clearItems();
                // Created in the working directory, which onFullDbReceived requires through
                // isInWorkingDir.
                File dbBackup = File.createTempFile("backup", ".tmp", new File("."));
                File dbLogBackup = File.createTempFile("backuplog", ".tmp", new File("."));
                FileOutputStream dbBackupOutStream = new FileOutputStream(dbBackup);
                FileOutputStream dbLogBackOutStream = new FileOutputStream(dbLogBackup);
                LOG.debug("[No{}] Begin to backup source db...",managerId);
                // The same literal is passed to extractDb and extractLogDb in onFullDbReceived;
                // the two sides must match.
                backupSource.backupDatabase("12345", dbBackupOutStream);
                LOG.debug("[No{}] Begin to backup LOG db ...",managerId);
                backupSource.backupLogDatabase("12345", dbLogBackOutStream);
                LOG.debug("[No{}] Backup two database completed.",managerId);
                LOG.debug("[No{}] Begin to copy db and log db to destnation...",managerId);

                backupFiles.add(dbBackup.getPath());
                backupFiles.add(dbLogBackup.getPath());
    
                // The two paths are joined with a comma, and the receiver splits at the first
                // comma, so the first path must not contain one. draining stays off until
                // onFullDbCopyFinished.
                getStandbyHandler().sendFullDb(dbBackup.getPath() + "," + dbLogBackup.getPath());
            }
            else {
                queueActive = true;
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            getStandbyHandler().onStartFailed();
        }
	}
	
	@Override
	public void stop() {
        queueActive = false;
		closeConnections();
        LOG.debug("[No{}] RedundantThread.onStop",managerId);
	}

    /**
     * Finds the routing entry for the current host. It returns the entry's peer group when the
     * peer address equals host, else the local group when the local address equals host.
     * Otherwise, and on an empty host or any error, it returns null.
     */
    private Group getPeerAddress() {
        Group group = null;

        try {
            if (this.host != null && this.host.length() > 0) {
                RedundancyManager redundancyManager = ServerMain.getServerGroup().getManagerByHost(this.host);
                if (redundancyManager == null) {
                    return null;
                } else if (redundancyManager.getPeerServer().getAddr().getHost().equals(this.host)) {
                    return redundancyManager.getPeerServer();
                } else {
                    return redundancyManager.getLocalServer().getAddr().getHost().equals(this.host) ? redundancyManager.getLocalServer() : null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return group;
        }
    }

	/**
	 * Called once the standby has the full copy. The peer's database files were replaced, so both
	 * connections are reopened before draining resumes with the records queued since the backup.
	 */
	public void onFullDbCopyFinished()
	{
        LOG.debug("[No{}] RedundantThread.onFullDbCopyFinished",managerId);
		closeConnections();
		connect();
        queueActive = true;
        LOG.debug("[No{}] ~8~8~8~8~ RedundantThread.onFullDbCopyFinished() finished, DB queue size need to send={}",managerId, queue.size() );
	}

	private void notifyStandbySynced() {
	    // Reached only from run when the queue is empty, so globalTmStamp is the newest timestamp
	    // that was sent.
	    LOG.debug("[No{}] onDbSynced: tell standby mGlobaltmStamp={}",managerId,globalTmStamp);
	    // The queue has been processed, tell remote database the timestamps
	    getStandbyHandler().sendTimestamp(globalTmStamp);
    }
	
	/**
	 * Standby side of a full copy. dbPath holds "mainBackup,logBackup"; for example "a.tmp,b.tmp"
	 * splits into "a.tmp" and "b.tmp". The local databases are replaced while the system is
	 * reported unavailable. Device identity and this manager's backup settings are kept across the
	 * replacement, and the service is restarted when the restored ports differ.
	 */
	public void onFullDbReceived(String dbPath)
	{
		// Read before the restore overwrites the settings store; the result is applied again near
		// the end.
		String backupName = "MULTIREDUNDANCY" + ServerMain.getGlobalSettings().getManagerId();
		String dbSettingsJSON = ServerMain.getLogStore().getSetting( backupName );

        LOG.debug("[No{}] RedundantThread.onFullDbReceived {}",managerId, dbPath );
		// Without a comma, indexOf gives -1 and substring throws an exception that no catch here
		// handles.
		int commaPos = dbPath.indexOf(',');
		String dbBackupFile = dbPath.substring(0, commaPos);
		String logDbFile = dbPath.substring(commaPos + 1);
		// Rejects paths that resolve outside the working directory before anything is written or
		// read.
		if( !isInWorkingDir(dbBackupFile) || !isInWorkingDir(logDbFile) ) {
			LOG.warn("[No{}] RedundantThread.onFullDbReceived rejected backup path {}",managerId, dbPath );
			return;
		}
		
		BackupWriter bw = BackupWriter.getInstance();
		
		// write touch file.
        try {
            // Written before any database is touched, so an interruption leaves a marker for
            // readTouchFile; it is deleted only after the whole restore.
            PrintWriter writer = new PrintWriter(touchFileName, "UTF-8");
            writer.print(dbPath);
            writer.close();
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
        }    
        
		boolean dbChangedMode = false;
		try {
			// get source backupfile.
			FileInputStream fis = new FileInputStream(dbBackupFile);
			FileInputStream log_fis = new FileInputStream(logDbFile);
			
			// dbPath is reused here to hold the directory of the extracted main database.
			dbPath = bw.extractDb(fis, "12345");
			String dbLogPath = bw.extractLogDb(log_fis, "12345");
			
			// The identity is captured before the restore and put back afterwards when the saved
			// value is non-empty; otherwise the settings are reloaded instead.
			String backupZipInfo = DeviceIdentity.save();
    		// Has to run before restoreDatabase, because it reads the running settings to compare
    		// against the backup.
    		dbChangedMode = isDbChanged( "KeDB",dbPath );
			ServerMain.setSystemStatus(ResultCode.SYSTEM_UNAVAILABLE.getValue());
            DerbyDatabase.setDbUp(false);

            LOG.debug("[No{}] Begin to restore db to keDB........",managerId);
            // Shutting down before and after the restore keeps the embedded database from holding
            // its files while they are replaced.
            DerbyDatabase.shutdownDefault();
			// backupDatabase copies the current directory aside first, and restoreDatabase deletes
			// that copy once the restore succeeds.
			restoreDatabase("KeDB", dbPath, backupDatabase("KeDB"));
			DerbyDatabase.shutdownDefault();

			LOG.debug("[No{}] Begin to restore db to keLogDB........",managerId);
			LogDatabase.resetDatabase();
			restoreDatabase("KeLogDB", dbLogPath, backupDatabase("KeLogDB"));
			LogDatabase.resetDatabase();
			DerbyDatabase.startDatabase();

			LogDatabase.createOrUpgradeTables();
			ServerMain.setSystemStatus(ResultCode.SUCCESS.getValue());
			if( backupZipInfo!=null && backupZipInfo.length()>=1 ) {
			    DeviceIdentity.restore(backupZipInfo);
			}
			else
			{
				try
				{
					ServerMain.getDatabaseService().reloadSettings();
				} catch( Exception e )
				{
				}
			}
			
			// Posted only after a restore without exceptions; 4244 is passed through as given.
			ServerMain.getMessageBus().post(new ControlEvent(4244) );
			// 删除文件
			new File(dbBackupFile).delete();
			new File(logDbFile).delete();
			
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e) { // the SQLException of DerbyDatabase.startDatabase comes undeclared
			e.printStackTrace();
		}
		
		// Puts back the backup settings captured at the start, so this manager's settings are not
		// taken from the peer's copy.
		if( dbSettingsJSON != null && dbSettingsJSON.isEmpty() == false )
		{
			BackupSettings2 backupSettings2 = BeanFactory.fromJson(BackupSettings2.class, dbSettingsJSON);
			ServerMain.getDatabaseService().saveMultiRedundancySettings( null, backupSettings2 );
		}
		
		getStandbyHandler().onFullDbRestored();
		ServerMain.getAutoRestartManager().restart();
		
        new File(touchFileName).delete();
        // Restarts half a second after the standby handler has been told, so that changed
        // listening ports take effect.
        if( dbChangedMode )
        {
        	try
        	{
        		Thread.sleep(500);
        		ManagerMain.restart((Runnable) null);
        	} catch( Exception e ) {}
        }
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith compares
	 * whole name elements, so "/w/x.tmp" is inside base "/w" while "/w2/x.tmp" is not. The base
	 * directory itself and any path that cannot be resolved are rejected.
	 */
	private static boolean isInWorkingDir(String path) {
		try {
			File base = new File(".").getCanonicalFile();
			File file = new File(path).getCanonicalFile();
			return !file.equals(base) && file.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the peer's Timestamp row through dbStatement. A missing row, an unparseable value or
	 * any error gives 0.
	 */
	public long readTimestamp()
	{
        try {
    		ResultSet result = dbStatement.executeQuery("select itemJsonValue from KeTableSettingBasic where itemName = 'Timestamp' ");
    		if( !result.next() )
    		    return 0;
    		String value = result.getString( "itemJsonValue" );
    		return Long.parseLong( value );
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
	}
	
    /**
     * Decides whether the standby needs a full copy. It does when either timestamp is 0, when
     * restoring is set, or when this side is ahead; for example globalTmStamp 300 against standby
     * 250 returns 1. Otherwise it checks the queue, as below.
     */
    private char needFullCopy(String tmStampValue) {
        char cRet = 0;

        long tm = Long.parseLong(tmStampValue);
        LOG.warn("[No{}] needFullCopy working thread {}, standby request {}",managerId, Formatter.formatTimestamp(globalTmStamp), Formatter.formatTimestamp(tm) );  
        if( (debugFlags&0x10)>0 ) {
            LOG.debug("[No{}] needFullCopy working thread {}, standby request {}",managerId, Formatter.formatTimestamp(globalTmStamp), Formatter.formatTimestamp(tm));
        }
        // A zero timestamp on either side means that side's position is unknown, so a full copy is
        // the only safe start.
        if( globalTmStamp == 0 || tm == 0 || globalTmStamp>tm || restoring ) {
            LOG.warn("%*%*%*%*% [No{}] Need FullCopy working thread {}, standby request {}",managerId, Formatter.formatTimestamp(globalTmStamp), Formatter.formatTimestamp(tm));  
            cRet = 1;  
        }
        else {
            // check queue.
            if( !queue.isEmpty() ) {
                KeDbRecord vOld = queue.peekLast();
                KeDbRecord vNew = queue.peekFirst();
                if (tm>=vOld.timestamp) {
                    if (tm<vNew.timestamp)
                    {
                        cRet = 1;  
                        LOG.warn("%*%*%*%*% [No{}] Queue is not empty,because remote(standby) timestamp is between vOld.tmStamp and vNew.tmStamp,so need FullCopy working thread {}, standby request {}",managerId, Formatter.formatTimestamp(globalTmStamp), Formatter.formatTimestamp(tm));  
                    }
                    else
                    {
                        cRet = 0;
                        LOG.warn("%*%*%*%*% [No{}] Queue is not empty,because remote(standby) timestamp more than vNew.tmStamp,so not need FullCopy working thread {}, standby request {}",managerId, Formatter.formatTimestamp(globalTmStamp), Formatter.formatTimestamp(tm));  
                    }
                }
                else {
                    cRet = 0;
                    LOG.warn("%*%*%*%*% [No{}] Queue is not empty,because remote(standby) timestamp < vOld.tmStamp,so not need FullCopy working thread {}, standby request {}",managerId, Formatter.formatTimestamp(globalTmStamp), Formatter.formatTimestamp(tm));  
                    LOG.warn("%*%*%*%*% Queue is empty, not need FullCopy working thread {}, standby request {}", Formatter.formatTimestamp(globalTmStamp), Formatter.formatTimestamp(tm));  
                }
            }
            else
            {
                cRet = 0;
                LOG.warn("%*%*%*%*% Queue is empty, not need FullCopy working thread {}, standby request {}", Formatter.formatTimestamp(globalTmStamp), Formatter.formatTimestamp(tm));  
            }
        }
        
        return cRet;
    }
	
	/**
	 * Declines every peer message.
	 */
	@Override
	public boolean handle( Group peer, int msgType, Object parameters) {
		return false;
	}

    /**
     * Called for every record that run takes, so the debug log gets one line per record.
     */
    public void setGlobalTmStamp(long ts) {
    	globalTmStamp = ts;
        LOG.debug("[No{}] mGlobaltmStamp is set to thread {}",managerId, Formatter.formatTimestamp(globalTmStamp));    
    }

    public long getGlobalTmStamp() {
        if( (debugFlags&0x10)>0 ) {
            LOG.debug("[No{}] get thread mGlobaltmStamp {}",managerId, Formatter.formatTimestamp(globalTmStamp));    
        }
        return globalTmStamp;
    }
    
    /**
     * Only arms the request while draining is on; run then sends the timestamp the next time the
     * queue is empty.
     */
    public void requestSync() {
        if( queueActive )
            pendingSync = true;
    }
    
    /**
     * Looked up anew on each call, so it follows the manager registered for managerId at that
     * moment.
     */
    private Formatter getStandbyHandler() {
        return ServerGroup.getInstance().getManager(managerId).getControl();
    }
    
    /**
     * Handles a duplicate-key insert by replacing the matching rows. The SQL is lowercased and
     * split; for example "INSERT INTO T1 (a,b) VALUES (1,2)" gives table "t1" and tail "(a,b)
     * values (1,2)". The new row goes into a temporary table, existing rows with the same key are
     * deleted, and the original insert runs again. This uses its own auto-commit connection to the
     * peer's main database. It returns 100 when no exception occurs, even with no key found, and
     * -1 otherwise.
     */
    private int executeInsertDeduplicated( String insertSql ) {
        Connection conn = null;
        Statement stmtSysSettings = null;
        try {
            String sql = insertSql.toLowerCase().trim();
            sql = sql.substring(sql.indexOf("insert into")+"insert into".length());
            int fp = sql.indexOf("(");
            String tableName = sql.substring(0,fp).trim();
            sql = sql.substring(fp).trim();
            
            int rowsInserted = -1;
            Properties props = new Properties();
            props.put("user", "user1");
            props.put("password",dbPassword);
            Class.forName("org.apache.derby.jdbc.ClientDriver");
            conn = DriverManager.getConnection(url+dbName, props);
            ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, tableName.toUpperCase());
            List<String> pkNameList = new ArrayList<String>();
            while( rs.next() ) {
                pkNameList.add(rs.getString("COLUMN_NAME"));
            }
            rs.close();
            
            // When no primary key is found, nothing runs, yet the result is still reported as
            // success.
            if( pkNameList.size()>0 ) {
                stmtSysSettings = conn.createStatement();
                // The empty copy of the table gives the new row somewhere to sit, so its key
                // values can be compared with the existing rows.
                stmtSysSettings.executeUpdate("create table TMP"+tableName+" as select * from "+tableName+" with no data");
                stmtSysSettings.executeUpdate("insert into TMP"+tableName+" "+sql);
                if( pkNameList.size()==1 ) {
                    stmtSysSettings.executeUpdate("delete from "+tableName+" where "+pkNameList.get(0)+" in (select "+tableName+"."+pkNameList.get(0)+" from "+tableName+",TMP"+tableName+" where "+tableName+"."+pkNameList.get(0)+"=TMP"+tableName+"."+pkNameList.get(0)+")");
                }
                if( pkNameList.size()==2 ) {
                    // For two key columns, rows are matched by joining both keys and comparing the
                    // char() concatenation of the two. Tables with more than two key columns get
                    // no delete before the insert runs again.
                    stmtSysSettings.executeUpdate("delete from "+tableName+" where char("+tableName+"."+pkNameList.get(0)+") || char("+tableName+"."+pkNameList.get(1)+") in (select char("+tableName+"."+pkNameList.get(0)+") || char("+tableName+"."+pkNameList.get(1)+") as newc from "+tableName+",TMP"+tableName+" where "+tableName+"."+pkNameList.get(0)+" = TMP"+tableName+"."+pkNameList.get(0)+" and "+tableName+"."+pkNameList.get(1)+" = TMP"+tableName+"."+pkNameList.get(1)+")");
                }
                stmtSysSettings.executeUpdate(insertSql);
                stmtSysSettings.executeUpdate("drop table TMP"+tableName);
            }
            rowsInserted = 100;
            
            return rowsInserted;
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if( stmtSysSettings!=null ) {
                try {
                    stmtSysSettings.close();
                }
                catch( Exception ex ) {
                }
            }
            
            if( conn!=null ) {
                try {
                    conn.close();
                }
                catch( Exception ex ) {
                }
            }
        }
        
        return -1;
    }
    

    /**
     * Makes a plain TCP connection with the timeout in milliseconds and closes it straight away.
     * True means only that something accepted the connection on host:port.
     */
    public static boolean isReachable(String host, int port, int timeout) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Copies user.dir/dbNameBackup to a sibling directory named "<name>_backup_" followed by a
     * 17-digit local timestamp down to milliseconds, and returns its path. Returns null when the
     * source directory is missing or any step fails.
     */
    public String backupDatabase(String dbNameBackup)
    {
        try
        {
            String tempFileName = System.getProperty("user.dir");
            if (!tempFileName.endsWith(File.separator)) {
                tempFileName += File.separator;
            }
            
            File source = new File(tempFileName+dbNameBackup);
            if( !source.exists() )
            	return null;
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            sdf.setTimeZone(TimeZone.getDefault());
            String backupTime = sdf.format(new Date((System.currentTimeMillis())));

            String backupFile = tempFileName + dbNameBackup+"_backup_" + backupTime;
            File dst = new File(backupFile);
            // A directory with the same name can only come from a copy made in the same
            // millisecond; it is emptied and removed so the copy starts clean.
            if( dst.exists() )
            {
            	FileUtils.cleanDirectory(dst);
            	FileUtils.deleteDirectory(dst);
            }
            FileUtils.forceMkdir(new File(backupFile));
            FileUtils.copyDirectory(source, new File(backupFile));
            
            return dst.getPath();
        } catch( Exception e )
        {
        	e.printStackTrace();
        	
        	return null;
        }
    }
}
