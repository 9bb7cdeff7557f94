package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import app.dialer.data.db.SmsLogEntry;

public class SmsSender
{
    private ByteArray responseBuffer;
    private SIPProvider sipProvider;
    private final AtomicInteger pendingRequests = new AtomicInteger();
    // one record a send awaiting its answer, in the order sent; the switch answers in that order
    private final Queue<SmsLogEntry> sentRecords = new ConcurrentLinkedQueue<SmsLogEntry>();
    
    public SmsSender(SIPProvider sipprovider)
    {
        responseBuffer = new ByteArray();
        sipProvider = sipprovider;
    }
    
    public void handleResponse(ByteArray byarray)
    {
        if(byarray.equals(responseBuffer) || pendingRequests.get() == 0)
            return;
        responseBuffer.copy(byarray);
        pendingRequests.decrementAndGet();
        SmsLogEntry sentRecord = sentRecords.poll();
        if(byarray.length < 2 || sentRecord == null)
            return;
        // two-byte result code, followed by type/length/value attributes
        int result = ((int)byarray.charAt(0) & 0xff) << 8 | (int)byarray.charAt(1) & 0xff;
        String s = "";
        String recipient = "";
        for(int i = 2;i < byarray.length;)
        {
            if(byarray.length - i < 4)
                break;
            int l = ((int)byarray.charAt(i++) & 0xff) << 8 | (int)byarray.charAt(i++) & 0xff;
            int j1 = ((int)byarray.charAt(i++) & 0xff) << 8 | (int)byarray.charAt(i++) & 0xff;
            if(j1 > byarray.length - i)
                break;
            String s1 = new String(byarray.arr, byarray.offset + i, j1);
            i += j1;
            if(l == 1027);
            if(l == 258)
                recipient = s1;
        }

        switch(result)
        {
        case 1025: 
            sentRecord.status = 0;
			sentRecord.number = recipient;
			sipProvider.smsLog.addEntry(sentRecord);
            s = "SMS Successfully sent";
            break;

        case 1026: 
            sentRecord.status = 1;
			sentRecord.number = recipient;
			sipProvider.smsLog.addEntry(sentRecord);
            s = "SMS Could not be sent";
            break;
        }
        if(recipient.length() > 0)
            s = s + " to " + recipient;
		
        sipProvider.dialerService.showMessage(s);
    }
    

    public void sendSms(String s, String s1)
    {
        if(s == null || s.length() == 0)
        {
            return;
        } else
        {
            responseBuffer.reset();
            (new SmsSendTask(s, s1)).start();
            return;
        }
    }

	private class SmsSendTask extends Thread
	{
		private String number;
		private String message;
		private SmsLogEntry sentRecord;
		public SmsSendTask(String s, String s1)
		{	
			pendingRequests.incrementAndGet();
			number = s;
			message = s1;
		}

		public void run()
		{
			sentRecord = new SmsLogEntry();
			sentRecord.number = number;
			sentRecord.time = System.currentTimeMillis();
			sentRecord.text = message;
			sentRecords.add(sentRecord);
			ByteArray buf = new ByteArray(2000);
			// header; bytes 2 and 3 hold the payload length, filled in below
			buf.appendByte(1);
			buf.appendByte(1);
			buf.appendByte(0).appendByte(0);
			buf.appendByte(1);
			buf.appendByte(4);
			buf.appendByte(sipProvider.operatorCode.length >> 8 & 0xff);
			buf.appendByte(sipProvider.operatorCode.length & 0xff);
			buf.append(sipProvider.operatorCode);
			buf.appendByte(1);
			buf.appendByte(5);
			buf.appendByte(sipProvider.username.length >> 8 & 0xff);
			buf.appendByte(sipProvider.username.length & 0xff);
			buf.append(sipProvider.username);
			if(sipProvider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true"))
			{
				buf.appendByte(1);
				buf.appendByte(7);
				buf.appendByte(sipProvider.password.length >> 8 & 0xff);
				buf.appendByte(sipProvider.password.length & 0xff);
				buf.append(sipProvider.password);
			}
			if(sipProvider.callerId.length == 0)
			{
				buf.appendByte(1);
				buf.appendByte(6);
				buf.appendByte(sipProvider.username.length >> 8 & 0xff);
				buf.appendByte(sipProvider.username.length & 0xff);
				buf.append(sipProvider.username);
			} else
			{
				String s2 = sipProvider.callerId.toString();
				if(s2.startsWith("\""))
					s2 = s2.replaceAll("\"", "");
				buf.appendByte(1);
				buf.appendByte(6);
				buf.appendByte(s2.length() >> 8 & 0xff);
				buf.appendByte(s2.length() & 0xff);
				buf.append(s2);
			}
			buf.appendByte(1);
			buf.appendByte(2);
			ByteArray b2 = new ByteArray(number);
			buf.appendByte(b2.length >> 8 & 0xff);
			buf.appendByte(b2.length & 0xff);
			buf.append(b2);
			buf.appendByte(1);
			buf.appendByte(3);
			ByteArray b3 = new ByteArray(message);
			buf.appendByte(b3.length >> 8 & 0xff);
			buf.appendByte(b3.length & 0xff);
			buf.append(b3);
			buf.arr[2] = (byte)(buf.length - 4 >> 8 & 0xff);
			buf.arr[3] = (byte)(buf.length - 4 & 0xff);
			int i = 0;
			do
			{
				if(i >= 3)
					break;
				ByteArray b4 = new ByteArray(2000);
				b4.copy(buf);
				sipProvider.sendPacket(sipProvider.signallingSocket, b4, SIPProvider.signallingServerAddress);
				try
				{
					Thread.sleep(3000L);
					if(!sentRecords.contains(sentRecord))
						break;
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
				i++;
			} while(true);
			if(sentRecords.remove(sentRecord))
			{
				sipProvider.dialerService.showMessage(Html.fromHtml((new StringBuilder()).append("<p>SMS could not be sent to ").append(number).append("</p>").append("<p>No response from Server!!</p>").toString()).toString());	
				sentRecord.status = 1;
				sentRecord.number = number;
				sipProvider.smsLog.addEntry(sentRecord);
				pendingRequests.decrementAndGet();
			}
		}
	}
}
