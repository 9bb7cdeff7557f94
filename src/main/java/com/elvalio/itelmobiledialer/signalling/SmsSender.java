/*
 * Sends text messages over the signalling channel as packets of type/length/value attributes, and
 * matches the switch's replies to them. sendSms starts one SmsSendTask thread per message. The
 * task queues a log record in sentRecords and then sends the same packet up to three times, three
 * seconds apart. handleResponse is called with each reply: it takes the oldest queued record,
 * reads the result code and recipient, logs the record and shows a message. pendingRequests counts
 * sends still waiting for a reply, and a task that still finds its record queued after its retries
 * logs that record as failed itself.
 */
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
    /**
     * Copy of the last reply handled, so an identical packet arriving again is ignored as a
     * repeat. sendSms resets it, which lets the next send accept a reply with the same bytes.
     */
    private ByteArray responseBuffer;
    private SIPProvider sipProvider;
    /**
     * Raised when a task is built and lowered when a reply is taken or a task gives up; replies
     * that arrive while it is zero are dropped.
     */
    private final AtomicInteger pendingRequests = new AtomicInteger();
    // one record a send awaiting its answer, in the order sent; the switch answers in that order
    private final Queue<SmsLogEntry> sentRecords = new ConcurrentLinkedQueue<SmsLogEntry>();
    
    public SmsSender(SIPProvider sipprovider)
    {
        responseBuffer = new ByteArray();
        sipProvider = sipprovider;
    }
    
    public void handleResponse(ByteArray packet)
    {
        if(packet.equals(responseBuffer) || pendingRequests.get() == 0)
            return;
        // The reply is remembered before it is parsed, so a repeat of it is caught by the check
        // above even if parsing stops early.
        responseBuffer.copy(packet);
        pendingRequests.decrementAndGet();
        // poll removes the record from the queue, and that removal is how the sending task sees,
        // after its sleep, that an answer came and it can stop retrying.
        SmsLogEntry sentRecord = sentRecords.poll();
        if(packet.length < 2 || sentRecord == null)
            return;
        // two-byte result code, followed by type/length/value attributes
        int result = ((int)packet.charAt(0) & 0xff) << 8 | (int)packet.charAt(1) & 0xff;
        String text = "";
        String recipient = "";
        // Each attribute is a two-byte big-endian type, a two-byte big-endian length, then that
        // many value bytes. For example, 01 02 00 03 followed by three digits gives type 258 and a
        // three-character value. A header shorter than four bytes or a value running past the end
        // stops the parse and keeps what was read so far.
        for(int i = 2;i < packet.length;)
        {
            if(packet.length - i < 4)
                break;
            int type = ((int)packet.charAt(i++) & 0xff) << 8 | (int)packet.charAt(i++) & 0xff;
            int len = ((int)packet.charAt(i++) & 0xff) << 8 | (int)packet.charAt(i++) & 0xff;
            if(len > packet.length - i)
                break;
            String value = new String(packet.arr, packet.offset + i, len);
            i += len;
            if(type == 1027);
            // Type 258 is bytes 1,2, the same type the request uses for the destination number, so
            // the reply names the recipient.
            if(type == 258)
                recipient = value;
        }

        // Result 1025 logs the record with status 0 and 1026 logs it with status 1. Any other code
        // logs nothing and leaves text empty, so the message shown is empty or only the " to"
        // suffix.
        switch(result)
        {
        case 1025: 
            sentRecord.status = 0;
			sentRecord.number = recipient;
			sipProvider.smsLog.addEntry(sentRecord);
            text = "SMS Successfully sent";
            break;

        case 1026: 
            sentRecord.status = 1;
			sentRecord.number = recipient;
			sipProvider.smsLog.addEntry(sentRecord);
            text = "SMS Could not be sent";
            break;
        }
        if(recipient.length() > 0)
            text = text + " to " + recipient;
		
        sipProvider.dialerService.showMessage(text);
    }
    

    /**
     * A null or empty number is ignored and nothing is queued. Otherwise the work runs on its own
     * thread, so the up to nine seconds of retries never block the caller.
     */
    public void sendSms(String number, String message)
    {
        if(number == null || number.length() == 0)
        {
            return;
        } else
        {
            responseBuffer.reset();
            (new SmsSendTask(number, message)).start();
            return;
        }
    }

	private class SmsSendTask extends Thread
	{
		private String number;
		private String message;
		private SmsLogEntry sentRecord;
		public SmsSendTask(String number, String message)
		{	
			// Counted in the constructor, on the caller's thread, so the count rises before the
			// thread starts and before its packet can draw a reply.
			pendingRequests.incrementAndGet();
			this.number = number;
			this.message = message;
		}

		public void run()
		{
			sentRecord = new SmsLogEntry();
			sentRecord.number = number;
			sentRecord.time = System.currentTimeMillis();
			sentRecord.text = message;
			// Queued before the first packet goes out, so a fast reply finds a record to poll.
			sentRecords.add(sentRecord);
			ByteArray buf = new ByteArray(2000);
			// header; bytes 2 and 3 hold the payload length, filled in below
			buf.appendByte(1);
			buf.appendByte(1);
			buf.appendByte(0).appendByte(0);
			// Each attribute below is the byte 1, a type byte, a two-byte big-endian length and
			// the value: 4 operator code, 5 username, 7 password, 6 caller id, 2 destination
			// number, 3 message text.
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
			// The password attribute is added only when the sms_auth string resource equals
			// "true", ignoring case.
			if(sipProvider.dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true"))
			{
				buf.appendByte(1);
				buf.appendByte(7);
				buf.appendByte(sipProvider.password.length >> 8 & 0xff);
				buf.appendByte(sipProvider.password.length & 0xff);
				buf.append(sipProvider.password);
			}
			// With no caller id set, the username is sent again as the type 6 attribute.
			if(sipProvider.callerId.length == 0)
			{
				buf.appendByte(1);
				buf.appendByte(6);
				buf.appendByte(sipProvider.username.length >> 8 & 0xff);
				buf.appendByte(sipProvider.username.length & 0xff);
				buf.append(sipProvider.username);
			} else
			{
				String callerId = sipProvider.callerId.toString();
				// A caller id starting with a quote has every quote character removed, not only
				// the outer pair.
				if(callerId.startsWith("\""))
					callerId = callerId.replaceAll("\"", "");
				buf.appendByte(1);
				buf.appendByte(6);
				buf.appendByte(callerId.length() >> 8 & 0xff);
				buf.appendByte(callerId.length() & 0xff);
				buf.append(callerId);
			}
			buf.appendByte(1);
			buf.appendByte(2);
			ByteArray numberBytes = new ByteArray(number);
			buf.appendByte(numberBytes.length >> 8 & 0xff);
			buf.appendByte(numberBytes.length & 0xff);
			buf.append(numberBytes);
			buf.appendByte(1);
			buf.appendByte(3);
			ByteArray messageBytes = new ByteArray(message);
			buf.appendByte(messageBytes.length >> 8 & 0xff);
			buf.appendByte(messageBytes.length & 0xff);
			buf.append(messageBytes);
			// The payload length excludes the four header bytes: a 50-byte packet gets 0 in byte 2
			// and 46 in byte 3.
			buf.arr[2] = (byte)(buf.length - 4 >> 8 & 0xff);
			buf.arr[3] = (byte)(buf.length - 4 & 0xff);
			int i = 0;
			do
			{
				if(i >= 3)
					break;
				// Each attempt sends its own copy of the finished packet; buf itself is never
				// passed to sendPacket.
				ByteArray packet = new ByteArray(2000);
				packet.copy(buf);
				sipProvider.sendPacket(sipProvider.signallingSocket, packet, SIPProvider.signallingServerAddress);
				try
				{
					Thread.sleep(3000L);
					// The loop ends early once handleResponse has polled this record. An
					// interrupted sleep is printed and still counts as one of the three attempts.
					if(!sentRecords.contains(sentRecord))
						break;
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
				i++;
			} while(true);
			// remove succeeds only if no reply took the record, so a timeout is logged, shown and
			// subtracted from pendingRequests once, here instead of in handleResponse.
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
