/*
 * Persists the payment progress of one charge point in the MIDP record store, with one store for
 * each combination of cpId, gameId, actionId and fee. savePayResult serialises an SMSPackInfoVO
 * into record 1, and loadFromRecordStore reads it back in the same field order, so the two methods
 * must change together. Once payedMoney reaches the fee, only the paid amount is written, and
 * loading then stops after that int. Each call opens the store itself and closes it in a finally
 * block. Failures are printed and become a null result or a silent return.
 */
package com.dorrevik.j2me.smspack.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RmsUtil {
    /**
     * The single record is always addressed by ID 1, the ID RMS gives to the first record added to
     * a new store, so each store holds just this one record.
     */
    private static final int recordId = 1;
    
    /**
     * Opens the named store, creating it if absent and letting any suite read and write it. It
     * returns null instead of throwing when opening fails, so callers must check for null.
     */
    private static RecordStore getRecordStore(String cpId, String gameId,
            String actionId, String eqpId, int fee) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(
                    getRecordStoreName(cpId, gameId, actionId, eqpId, fee),
                    true, RecordStore.AUTHMODE_ANY, true);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return rms;
    }
    
    /**
     * The name is "dcn" followed by cpId, gameId, actionId and fee; for example "001", "002", a
     * null actionId and fee 4 give "dcn001002004". A null or empty actionId becomes "00", so it
     * maps to the same store as an explicit "00".
     */
    public static String getRecordStoreName(String cpId, String gameId,
            String actionId, String eqpId, int fee) {
        if (actionId == null || actionId.length() == 0) {
            actionId = "00";
        }
        if (eqpId == null || eqpId.length() == 0) {
            eqpId = "000";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("dcn").append(cpId).append(gameId).append(actionId)
                .append(fee);
        return sb.toString();
    }
    
    /**
     * Returns null when the store cannot be opened, holds no record or cannot be parsed; otherwise
     * it returns a VO with at least payedMoney set.
     */
    public static SMSPackInfoVO loadFromRecordStore(String cpId, String gameId,
            String actionId, String eqpId, int fee) {
        RecordStore recordStore = getRecordStore(cpId, gameId, actionId,
                eqpId, fee);
        if (recordStore == null) {
            return null;
        }
        try {
            if (recordStore.getNumRecords() == 0) {
                return null;
            }
            
            byte[] buf = new byte[recordStore.getRecordSize(recordId)];
            int len = recordStore.getRecord(recordId, buf, 0);
            ByteArrayInputStream bis = new ByteArrayInputStream(buf, 0, len);
            DataInputStream dis = new DataInputStream(bis);
            SMSPackInfoVO smsPackInfo = new SMSPackInfoVO();
            
            int payedMoney = dis.readInt();
            smsPackInfo.setPayedMoney(payedMoney);
            // 已经计费的话，就不需要加载后面的数据了
            if (payedMoney < fee && buf.length > 4) {
                smsPackInfo.setFeeSMSUnitPrice(dis.readInt());
                smsPackInfo.setFeeSMSNum(dis.readUTF());
                smsPackInfo.setFeeSMSContent(dis.readUTF());
                smsPackInfo.setFeeSMSTitle(dis.readUTF());
                smsPackInfo.setFeeSMSCnt(dis.readInt());
                
                smsPackInfo.setFreeSMSNum(dis.readUTF());
                smsPackInfo.setFreeSMSContent(dis.readUTF());
                smsPackInfo.setNeedConfirm(dis.readBoolean());
                
                smsPackInfo.setSendedCnt(dis.readInt());
                smsPackInfo.setLastSendFreeTime(dis.readLong());
           }
            
            bis.close();
            dis.close();
            return smsPackInfo;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
            	recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Writes payedMoney first and appends the charge details only while payedMoney is below fee;
     * the field order must match loadFromRecordStore exactly.
     */
    public static void savePayResult(SMSPackInfoVO smsPackInfo, String cpId,
            String gameId, String actionId, String eqpId, int fee) {
        RecordStore recordStore = getRecordStore(cpId, gameId, actionId,
                eqpId, fee);
        if (recordStore == null) {
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(smsPackInfo.getPayedMoney());
            if (smsPackInfo.getPayedMoney() < fee) {
                dos.writeInt(smsPackInfo.getFeeSMSUnitPrice());
                dos.writeUTF(smsPackInfo.getFeeSMSNum());
                dos.writeUTF(smsPackInfo.getFeeSMSContent());
                dos.writeUTF(smsPackInfo.getFeeSMSTitle());
                dos.writeInt(smsPackInfo.getFeeSMSCnt());

                dos.writeUTF(smsPackInfo.getFreeSMSNum());
                dos.writeUTF(smsPackInfo.getFreeSMSContent());
                dos.writeBoolean(smsPackInfo.isNeedConfirm());
                
                dos.writeInt(smsPackInfo.getSendedCnt());
                dos.writeLong(smsPackInfo.getLastSendFreeTime());
            }
            byte[] data = bos.toByteArray();
            
            // An empty store gets its first record here, which becomes record 1 for later loads
            // and overwrites.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                // 已经存在，就覆盖
                recordStore.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try {
        		recordStore.closeRecordStore();
        	} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
        }
    }
}
