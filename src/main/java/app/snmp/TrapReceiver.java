/*
 * Runs an SNMP trap listener as a single shared instance. start builds a two-thread dispatcher and
 * a UDP or TCP transport on the configured address, then registers the v1/v2c and v3 message
 * models the config enables. It then prunes or creates the USM and adds the configured v3 users,
 * and finally registers itself as command responder and begins listening. Incoming PDUs reach
 * processPdu on pool threads. stop closes the transport, the Snmp session and the pool in that
 * order and clears them, so a later start builds everything anew.
 */
package app.snmp;

import java.io.IOException;
import java.util.List;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.security.UsmUserTable;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

public class TrapReceiver implements CommandResponder {
    private boolean started = false;
    /**
     * Holds the reference passed to start, not a copy, so later changes by the caller stay visible
     * here.
     */
    private TrapConfig config;
    /**
     * Wraps a MessageDispatcherImpl so incoming messages are processed on threadPool's threads
     * instead of the transport's listen thread.
     */
    private MultiThreadedMessageDispatcher dispatcher;
    private Snmp snmp = null;
    /**
     * Null until start gets this far and again after stop; stop tests it before closing.
     */
    private TransportMapping transport = null;
    private String addressString;
    private Address address;
    private ThreadPool threadPool = null;
    /**
     * Created eagerly at class load, so getInstance never returns null and all callers share one
     * receiver and its session state.
     */
    private static TrapReceiver instance = new TrapReceiver();
    public static TrapReceiver getInstance() {
        return instance;
    }
    public void cleanup() {
        
    }
    /**
     * Returns 0 on success and -1 if setup throws. The exception is printed, the fields keep
     * whatever was built up to that point, and listen is not reached.
     */
    public int start(TrapConfig config) {
        this.config = config;
        
        try {
            // Two worker threads are created, so processPdu can run on two threads at the same
            // time.
            threadPool = ThreadPool.create("Trap", 2);
            dispatcher = new MultiThreadedMessageDispatcher(threadPool,
                    new MessageDispatcherImpl());

            // Create Transport Mapping
            addressString = config.ipAddress + "/" + config.port;
            address = GenericAddress.parse(addressString);
            if (address instanceof UdpAddress) {
                transport = new DefaultUdpTransportMapping((UdpAddress) address);
            } else {
                // Any parsed address that is not a UdpAddress is cast to TcpAddress, so only those
                // two kinds are expected.
                transport = new DefaultTcpTransportMapping((TcpAddress) address);
            }

            snmp = new Snmp(dispatcher, transport);
            
            // v1 and v2c share one flag; with both flags at 0 no message processing model is
            // registered at all.
            if (config.snmpV1V2cEnabled > 0) {
                snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
                snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
            }
            
            if (config.snmpV3Enabled > 0) {
                snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3());
            }
            
            // Registers the default authentication and privacy protocols on the process-wide
            // SecurityProtocols singleton, so the AuthMD5, AuthSHA, DES and AES IDs given to users
            // below can be resolved.
            SecurityProtocols.getInstance().addDefaultProtocols();
            USM usm = snmp.getUSM();
            
            if (usm != null) {
                UsmUserTable userTable = usm.getUserTable();
                
                if (userTable != null) {
                    List<UsmUserEntry> userEntries = userTable.getUserEntries();
                    
                    if (userEntries != null) {
                        String user = "";

                        // drop users without an engine ID, together with their copies bound to foreign engines
                        for (int i = 0 ; i < userEntries.size(); ++i) {
                            UsmUserEntry userEntry = userEntries.get(i);

                            // Matches entries whose engine ID is present but zero-length; a null
                            // engine ID fails the first test and is kept. The name is removed with
                            // a null engine ID, and then every entry of that name bound to an
                            // engine other than the local one is removed too. An entry holding the
                            // local engine ID therefore survives.
                            if (userEntry.getEngineID() != null && userEntry.getEngineID().length() == 0) {
                                usm.removeUser(null, userEntry.getUserName());
                                user = userEntry.getUserName().toString();
                                
                                if (!user.isEmpty()) {
                                    // The entry list is fetched again after the first removal
                                    // instead of reusing userEntries; an empty name skips this
                                    // second pass.
                                    List<UsmUserEntry> userEntries1 = userTable.getUserEntries();

                                    for (int k = 0; k < userEntries1.size() ; k++) {
                                        UsmUserEntry userEntry1 = userEntries1.get(k);

                                        if (userEntry1.getUserName().toString().equals(user)) {
                                            if (!userEntry1.getEngineID().toString().equals(usm.getLocalEngineID().toString())) {
                                                usm.removeUser(userEntry1.getEngineID(), userEntry1.getUserName());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (config.users != null && config.snmpV3Enabled > 0) {
                // Reached only when the session has no USM and v3 users are configured. The new
                // USM gets a freshly generated local engine ID and engine boots of 0, and it is
                // registered with the process-wide SecurityModels rather than handed to the
                // session.
                usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
                SecurityModels.getInstance().addSecurityModel(usm);
            }
            
            UsmUser user1 = null;
            
            // Same condition as the USM-creation branch, so usm is non-null inside this loop
            // whichever branch supplied it.
            if (config.users != null && config.snmpV3Enabled > 0) {
                for (int i = 0; i < config.users.size(); ++i) {
                    UserConfig user = config.users.get(i);
                    
                    // Level strings must match exactly those written by TrapConfig.addUser. For
                    // example, addUser(..., 2, "SHA", ..., "AES128", ...) stores "Auth,Priv" and
                    // lands in the SHA/AES128 branch. An unrecognised protocol string adds no user
                    // and raises nothing, while a null one throws, which the catch below prints
                    // before listen is reached.
                    if (user.securityLevel.equals("NoAuth,NoPriv")) {
                        user1 = new UsmUser(
                                new OctetString(user.userName), null, null, null, null);
                        usm.addUser(user1.getSecurityName(), null, user1);
                    } else if (user.securityLevel.equals("Auth,NoPriv")) {
                        if (user.authProtocol.equals("MD5")) {
                            user1 = new UsmUser(
                                    new OctetString(user.userName), AuthMD5.ID,
                                    new OctetString(user.authPassword), null, null);
                            usm.addUser(user1.getSecurityName(), null, user1);
                        } else if (user.authProtocol.equals("SHA")) {
                            user1 = new UsmUser(
                                    new OctetString(user.userName), AuthSHA.ID,
                                    new OctetString(user.authPassword), null, null);
                            usm.addUser(user1.getSecurityName(), null, user1);
                        }
                    } else if (user.securityLevel.equals("Auth,Priv")) {
                        if (user.authProtocol.equals("MD5")) {
                            if (user.privProtocol.equals("DES")) {
                                user1 = new UsmUser(
                                        new OctetString(user.userName), AuthMD5.ID,
                                        new OctetString(user.authPassword), PrivDES.ID,
                                        new OctetString(user.privPassword));
                                usm.addUser(user1.getSecurityName(), null, user1);
                            } else if (user.privProtocol.equals("AES128")) {
                                user1 = new UsmUser(
                                        new OctetString(user.userName), AuthMD5.ID,
                                        new OctetString(user.authPassword), PrivAES128.ID,
                                        new OctetString(user.privPassword));
                                usm.addUser(user1.getSecurityName(), null, user1);
                            } else if (user.privProtocol.equals("AES192")) {
                                user1 = new UsmUser(
                                        new OctetString(user.userName), AuthMD5.ID,
                                        new OctetString(user.authPassword), PrivAES192.ID,
                                        new OctetString(user.privPassword));
                                usm.addUser(user1.getSecurityName(), null, user1);
                            } else if (user.privProtocol.equals("AES256")) {
                                user1 = new UsmUser(
                                        new OctetString(user.userName), AuthMD5.ID,
                                        new OctetString(user.authPassword), PrivAES256.ID,
                                        new OctetString(user.privPassword));
                                usm.addUser(user1.getSecurityName(), null, user1);
                            }
                        } else if (user.authProtocol.equals("SHA")) {
                            if (user.privProtocol.equals("DES")) {
                                user1 = new UsmUser(
                                        new OctetString(user.userName), AuthSHA.ID,
                                        new OctetString(user.authPassword), PrivDES.ID,
                                        new OctetString(user.privPassword));
                                usm.addUser(user1.getSecurityName(), null, user1);
                            } else if (user.privProtocol.equals("AES128")) {
                                user1 = new UsmUser(
                                        new OctetString(user.userName), AuthSHA.ID,
                                        new OctetString(user.authPassword), PrivAES128.ID,
                                        new OctetString(user.privPassword));
                                usm.addUser(user1.getSecurityName(), null, user1);
                            } else if (user.privProtocol.equals("AES192")) {
                                user1 = new UsmUser(
                                        new OctetString(user.userName), AuthSHA.ID,
                                        new OctetString(user.authPassword), PrivAES192.ID,
                                        new OctetString(user.privPassword));
                                usm.addUser(user1.getSecurityName(), null, user1);
                            } else if (user.privProtocol.equals("AES256")) {
                                user1 = new UsmUser(
                                        new OctetString(user.userName), AuthSHA.ID,
                                        new OctetString(user.authPassword), PrivAES256.ID,
                                        new OctetString(user.privPassword));
                                usm.addUser(user1.getSecurityName(), null, user1);
                            }
                        }
                    }
                }
            }
            
            // The responder is registered before listen, so processPdu is in place before the
            // first PDU can arrive.
            snmp.addCommandResponder(this);
            snmp.listen();
        } catch (IOException ex) {
            ex.printStackTrace();
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        
        return 0;
    }
    /**
     * Closes the transport, then the session, then stops the pool, and nulls all three so a
     * repeated stop skips the closes. Always returns 0. If a close throws, the exception is
     * printed and the remaining steps and the nulling are skipped.
     */
    public int stop() {
        try {
            if (transport != null) {
                transport.close();
            }
            
            if (snmp != null) {
                snmp.close();
            }
            
            if (threadPool != null) {
                threadPool.stop();
            }

            transport = null;
            snmp = null;
            threadPool = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return 0;
    }
    
    /**
     * Invoked for every incoming message on a dispatcher pool thread, so calls may overlap; a null
     * event or null PDU is ignored.
     */
    @Override
    public void processPdu(CommandResponderEvent event) {
        String val = "\r\n";
        
        if (event != null && event.getPDU() != null) {
            byte[] b = event.getSecurityName();
            // The security name bytes are decoded with the platform default charset.
            String user = new String(b);
            // Peer addresses print as "host/port", so the text before the first '/' is the host.
            String host = event.getPeerAddress().toString().split("/")[0];

            int securityModel = event.getSecurityModel();
            String filePath = "";
            int securityLevel = event.getSecurityLevel();
            
            // Cases are SNMP4J security model numbers: 1 is SNMPv1, 2 is SNMPv2c and 3 is USM.
            // Only the v1 case builds any text.
            switch (event.getSecurityModel()) {
            case 1:
                // Under model 1 the PDU is cast to PDUv1, and its enterprise OID and generic and
                // specific trap numbers are appended as CRLF-terminated lines.
                PDUv1 v1 = (PDUv1) event.getPDU();
                val += "Type: v1 Trap\r\n";
                val += "Source: " + event.getPeerAddress().toString() + "\r\n";
                val += "Enterprise: " + v1.getEnterprise() + "\r\n";
                val += "Generic Type: " + v1.getGenericTrap() + "\r\n";
                val += "Specific Type: " + v1.getSpecificTrap() + "\r\n";
                val += "Message: \r\n";
                break;
            case 2:
                PDU v2 = event.getPDU();
                break;
            case 3:
                ScopedPDU pdu = (ScopedPDU) event.getPDU();
                break;
            }
        }
    }
}
