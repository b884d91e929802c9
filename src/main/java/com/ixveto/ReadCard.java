/*
 * Drives a serial card reader with fixed eight-byte command frames. The constructor calls init,
 * which tries each port in turn until one answers a handshake, leaving serialPort, in and out set
 * and is_open true. getCard_no and Polling need that state; each read sends a command and collects
 * the reply through recv. stop ends a Polling loop, and close releases the port and clears
 * is_open.
 */
package com.ixveto;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class ReadCard {
	
	private SerialPort serialPort;//设备串口
	private InputStream in;
	private OutputStream out;
	
	private Boolean is_open = false;
	private Boolean is_stop = false;
	
	public ReadCard() {
		init();
	}
	
	/**
	 * 初始化刷卡器，可用于重置刷卡器
	 * @return 若初始化成功则return true，否则return false
	 */
	public Boolean init() {
			if (is_open) close();//重置：先关闭已打开的刷卡器
			Enumeration ports = CommPortIdentifier.getPortIdentifiers();
	        List<String> templist = new ArrayList<>();
	        while (ports.hasMoreElements()) 
	        {
	                CommPortIdentifier cpIdentifier = (CommPortIdentifier) ports.nextElement();            
	                templist.add(cpIdentifier.getName());
	        }
	        // Each port name is opened in turn; the first one that answers the handshake is kept
	        // and the method returns true at once.
	        for (int i = 0; i < templist.size(); i++)
	        {
	        	try
	        	{
					byte[] recv_result = new byte[1024];
	        		int recv_index = 0;
	        		int temp_index = 0;
	        		byte[] temp_result = new byte[1024];
	        		CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(templist.get(i));
	                CommPort commPort = portIdentifier.open(ReadCard.class.getName(), 0);
	                serialPort = (SerialPort) commPort;//现在获得的是一个串口，是在java中写的串口
	                serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
	                serialPort.enableReceiveTimeout(2000);//设置超时时间  
	                in = serialPort.getInputStream();
	                out = serialPort.getOutputStream();
	                
	                
	                

	                // Handshake frame; like the other command it ends in 0x90 0x00, the same pair
	                // that marks the end of a reply.
	                byte[] device_cmd = { (byte) 0xEA, (byte) 0x01, (byte) 0x22, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x90, (byte) 0x00}; 
	                
	                out.write(device_cmd);
	                Thread.sleep(200);
	                while(!is_open) {
	                	temp_index = in.read(temp_result);
	                	if (temp_index == 0) {
	                		break;
	                	}
	                	System.arraycopy(temp_result, 0, recv_result, recv_index, temp_index);
	                	recv_index += temp_index;
	                	// A reply counts as complete once its last two bytes are 0x90 0x00; at
	                	// least two bytes must have arrived before they can be checked.
	                	if (recv_index >= 2 && recv_result[recv_index - 2] == (byte)0x90 && recv_result[recv_index - 1] == (byte)0x00){
	                		is_open = true;
	                		
	       
	                		return true;
	                	}
	                	
	                }

	        	}
		    	 catch (Exception ee)
		    	 {
		    		 System.out.println(ee.toString());
		    	 }
	        	if (serialPort != null) serialPort.close();//设备没有应答，关闭该串口再试下一个
	        }
		return false;
	}
	
	/**
	 * 该方法会在给定的时间内进行刷卡器轮询，若没有扫描到卡则返回“”
	 * @return 扫描到的卡号，字符串表示形式
	 */
	public String Polling(long Millisecond) {
		// The deadline is now plus Millisecond; for example, 500 means new read commands stop
		// being started after about half a second.
		Date time = new Date();
		time.setTime(time.getTime() + Millisecond);
		// Cleared on entry so an earlier stop call does not end this scan at once.
		is_stop = false;
		String result = "";
		if (!is_open) return "-1";
		while (new Date().getTime() < time.getTime() && !is_stop) {
			String data = getCard_no();
			if (data != "") {
				return data;
			}
			if (is_stop) {
				return result;
			}
		}
		return result;
	}
	
	/**
	 * 刷卡器钓鱼函数，钓到鱼会读到卡号
	 * @return 钓到鱼返回鱼的卡号，字符串表示形式。
	 * 没钓到鱼返回空字符串“”，如果设备没有初始化成功或没有打开则返回“-1”
	 */
	public String getCard_no() {
		String recvdata = "";
		// -1 marks a reader that init never opened or that close has shut.
		if (!is_open) return "-1";
		 byte[] getcardno_cmd = { (byte) 0xEA, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x90, (byte) 0x00}; 
		try {
			out.write(getcardno_cmd);
			byte[] data = recv();
			// FF FF is the marker recv returns when no complete reply arrived or the read failed.
			if (data[0] == (byte) 0xFF && data[1] == (byte) 0xFF) return recvdata;
			// Byte 4 holds the length of the payload starting at byte 5; a length of 1 is treated
			// as no card.
			if (data[4] == 1) return recvdata;
			// For example, a length byte of 4 copies bytes 5 to 8 and returns them as eight hex
			// digits.
			return byte2Hex(Arrays.copyOfRange(data, 5, 5+data[4]));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recvdata;
	}
	
	private String byte2Hex(byte[] b){
		 String result = "";
		   for(int i=0;i<b.length;i++){
		    // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero; 0x0A
		    // becomes 10a, then 0A.
		    result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 ).toUpperCase();
		   }
		   return result;
		}
	
	/**
	 * 查询刷卡器是否打开
	 * @return 若刷卡器可用则return true。反之return false
	 */
	public Boolean Isopen() {
		return is_open;
	}
	
	private byte[] recv() {
		int recv_index = 0;
		byte[] recv_result = new byte[1024];
		int temp_index = 0;
		byte[] temp_result = new byte[1024];
		try {
			// Reading stops if close clears is_open; the 100 ms sleep lets more of the reply
			// arrive between reads.
			while(is_open) {
				Thread.sleep(100);
				temp_index = in.read(temp_result);
            	if (temp_index == 0) {
            		break;
            	}
            	System.arraycopy(temp_result, 0, recv_result, recv_index, temp_index);
            	recv_index += temp_index;
            	if (recv_index >= 2 && recv_result[recv_index - 2] == (byte)0x90 && recv_result[recv_index - 1] == (byte)0x00){
            		
            		return Arrays.copyOf(recv_result, recv_index);
            	}
			}
		}
		catch (Exception ee)
		{
			return new byte[]{(byte)0xFF, (byte)0xFF};
		}
		return new byte[]{(byte)0xFF, (byte)0xFF};
	}
	
	//关闭串口及输入输出流
	public void close() {
		// Assumes init has assigned serialPort; each stream is closed in its own try so a failure
		// on one still lets the other close.
		serialPort.close();
		is_open = false;
		try {
			in.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
		try {
			out.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 停止扫描
	 */
	public void stop() {
		is_stop = true;
	}
}
