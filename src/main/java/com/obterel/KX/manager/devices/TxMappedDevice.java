/*
 * A device target whose endpoint slots each point to a transmitter, with the matching transmitter
 * IDs kept in the parent's ID array. The constructor passes the IDs up and fills slots 1 to 5,
 * putting the video TX in both slot 1 and slot 5; slot 0 is not set here. assignTxIfIdMatches and
 * replaceTx walk the ID array, update the matching slots and call addTarget on the transmitter.
 * clearTx and getTargets compare slot objects by identity.
 */
package com.obterel.KX.manager.devices;

import util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A device target with different transmitters mapped to each of its 6 endpoints 
 */
public class TxMappedDevice extends DeviceTarget {

    public TxMappedDevice(
            String id, 
            String name, 
            String desc, 
            String status,
            String serial,
            boolean is17xx,
            byte edid,
            byte presetWxH,
            byte maxResolution,
            TransmitterDevice video,
            TransmitterDevice audio,
            TransmitterDevice usb,
            TransmitterDevice serialTx)
    {
        // A null transmitter becomes a null ID instead of failing on getId.
        super(
                id, name, desc, status, serial, is17xx, edid, presetWxH, maxResolution,
                video == null ? null : video.getId(),
                audio == null ? null : audio.getId(),
                usb == null ? null : usb.getId(),
                serialTx == null ? null : serialTx.getId()
        );
        this.setVideoTX(video);
        // The video TX fills slot 5 as well as slot 1, so getTargets later merges both into one
        // TxRef with mask 0b100010.
        this.setVideo2TX(video);
        this.setAudioTX(audio);
        this.setUsbTX(usb);
        this.setSerialTX(serialTx);
    }

    public TxMappedDevice(DeviceInfo source) {
        super(source);
    }

    private TxMappedDevice(TxMappedDevice devT) {
        super(devT);
    }

    private void setVideoTX(TransmitterDevice tx) {
        setTX(1, tx);
    }

    private void setAudioTX(TransmitterDevice tx) {
        setTX(2, tx);
    }

    private void setVideo2TX(TransmitterDevice tx) {
        setTX(5, tx);
    }

    private void setSerialTX(TransmitterDevice tx) {
        setTX(4, tx);
    }

    private void setUsbTX(TransmitterDevice tx) {
        setTX(3, tx);
    }

    @Override
    public void connect() {
    	// Marks every slot of the TX map as connected; disconnect does the same with true.
    	int count = getTxMap().length;
    	for(int i=0;i< count;i++) {
    		setTxDisconnected(i, false);
    	}
    }
    
    @Override
    public void disconnect() {
    	int count = getTxMap().length;
    	for(int i=0;i< count;i++) {
    		setTxDisconnected(i, true);
    	}
    }

    /**
     * Remove provided transmitter from all TX endpoints 
     */
    public void clearTx(TransmitterDevice tx) {
        // Matches by reference, not by ID, so an equal but distinct TransmitterDevice object is
        // left in place. Every slot holding tx is cleared.
        TransmitterDevice[] txMap = this.getTxMap();
        for(int i = 0; i< txMap.length; i++) {
            if(tx == txMap[i]){
                this.setMatchTx(i, (TransmitterDevice)null);
            }
        }
    }

    /**
     * Assign specified transmitter to matching endpoint if ID match
     */
    public void assignTxIfIdMatches(TransmitterDevice tx){
        // tx must be non-null, because its ID is read first. Only the first six IDs are checked,
        // and addTarget runs once per matching slot, for example twice for a video TX that fills
        // slots 1 and 5.
        String[] ids = this.getTxIds();
        String txId = tx.getId();

        for(int i = 0; i< 6; i++) {
            if(ids[i] != null && txId.equals(ids[i])) {
                this.setMatchTx(i, tx);
                tx.addTarget(this);
            }
        }
    }

    @Override
    public DeviceTarget copy() {
        return new TxMappedDevice(this);
    }

    /**
     * Organize multiple identical TXs into 1 TX & use 1 mask to keep track of all assignments.
     */
    @Override
    public TxRef[] getTargets() {
        // Groups slots by transmitter identity and sets bit i for slot i. For example, video in
        // slots 1 and 5 and audio in slot 2 give two entries: (video, 0b100010 = 34) and (audio,
        // 0b100 = 4). The inner loop scans the n refs built so far, and j == n means the
        // transmitter is new.
        TxRef[] matches = new TxRef[6];
        int n = 0;
        for(int i = 0; i< 6; i++){
            TransmitterDevice tx = txs[i];
            if(tx != null){
                int j = 0;
                while(j < n){
                    if(matches[j].tx == tx){
                        break;
                    }
                    j++;
                }
                if(j == n){
                    matches[n++] = new TxRef(tx, 1 << i);
                } else {
                    matches[j].index |= 1 << i;
                }
            }
        }
        // The array is trimmed to n entries unless all six slots held distinct transmitters; with
        // no transmitters the result is empty.
        return n == 6 ? matches : Arrays.copyOf(matches, n);
    }

    /**
     * Replace references to old TX with the new one
     * @return true if something is changed
     */
    public boolean replaceTx(TransmitterDevice oldTx, TransmitterDevice newTx) {
        // Both transmitters must be non-null. Every slot whose ID equals the old ID gets the new
        // ID and the new object, with one addTarget call per slot. attachTx runs even when no slot
        // matched.
        String[] ids = this.getTxIds();
        String oldTxId = oldTx.getId();
        String newTxId = newTx.getId();
        
        boolean isChanged = false;
        for(int i = 0; i < 6; i++) {
        	if(ids[i] != null && oldTxId.equals(ids[i])) {
        		ids[i] = newTxId;
        	    txs[i] = newTx;
        		newTx.addTarget(this);
        		isChanged = true;
        	}
        }
        attachTx(newTx);

        // Multi-view targets also keep video group IDs. The group is written back only when an
        // entry changed, and that change alone is enough to return true.
        if (this.isMultiViewTarget()) {
            String[] group = this.getVideoGroupIds();
            if(group != null) {
                boolean dirty = false;
                for (int i = 0; i < group.length; i++) {
                    if (StringUtil.isEqual((Object) group[i], (Object) oldTxId)) {
                        group[i] = newTxId;
                        dirty = true;
                    }
                }
                if (dirty) {
                	this.setVideoGroupIds(group);
                    isChanged = true;
                }
            }
        }
        return isChanged;
    }

    /**
     * Return IDs of transmitters assigned to this target
     */
    public String[] getAssociatedTxIds(){
        // The HashSet removes repeats, so a TX in several slots is listed once. Order is not
        // defined, and the array is empty when no slot is set. The local txs comes from getTxMap
        // and hides the inherited field of the same name.
        Set<String> txIds = new HashSet<>();
        TransmitterDevice[] txs = this.getTxMap();

        for(int i = 0; i< txs.length; i++) {
            if(txs[i] != null) {
                txIds.add(txs[i].getId());
            }
        }
        return txIds.toArray(new String[0]);
    }
}
