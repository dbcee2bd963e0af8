/*
 * Matches an air conditioner's captured infrared code against a server, downloads the chosen
 * model's code file, and reads infrared frames out of that file. matchCloudAC must run first: it
 * POSTs the code bytes with a timestamped SHA-1 token and fills two parallel lists, mResultArray
 * for the caller and mACInfoArray with each entry's URL, both indexed by server position.
 * downloadACCodeWithACInfo resolves a returned MatchInfo through that index.
 * getCloudACInfoWithPath parses the 108-byte header of a downloaded file, and
 * getCloudACDataWithPath uses that header and the requested state to pick one frame and return it
 * as hex.
 */
package com.norvidor.blcloudac;

import android.util.Log;

import com.norvidor.blcloudac.Constants.BLCloudACKey;
import com.norvidor.blcloudac.Constants.BLCloudACMode;
import com.norvidor.blcloudac.Constants.BLCloudACState;
import com.norvidor.blcloudac.Constants.BLCloudACWindDirect;
import com.norvidor.blcloudac.Constants.BLCloudACWindSpeed;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class BLCloudAC {
	
	private BLCloudAC() {
	}

	public static BLCloudAC mBlCloudAC; 
	/**
	 * Parallel to mACInfoArray: entry i in both lists comes from server item i, and each MatchInfo
	 * carries i so a later download can find the matching URL.
	 */
	private List<MatchInfo> mResultArray = new ArrayList<MatchInfo>();
	private List<ACInfo> mACInfoArray = new ArrayList<ACInfo>();
	
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards, so both lists
	 * are shared by every caller.
	 */
	public static BLCloudAC getInstance(){
		if(mBlCloudAC ==null)
		mBlCloudAC = new BLCloudAC();
		return mBlCloudAC;
	}
	
	/**
	 * 根据输入空调遥控码，从服务器获取匹配的空调遥控码
	 * 
	 * @param code 遥控作为空调遥控器发送的红外码。必须是十六进制并以字符串形式传入，且传入数据的长度不能大于900字节，若大于900字节则返回null
	 * @return  null表示输入无效、服务器响应不是200、请求失败或响应无法解析，否则返回当前匹配列表
	 */
	public List<MatchInfo> matchCloudAC(String code)
	{
		// Both lists are cleared first, so even a rejected code leaves them empty and MatchInfo
		// objects from an earlier call no longer map to their old entries.
		mResultArray.clear();
		mACInfoArray.clear();
		// Each byte needs two hex digits, so an odd length is rejected; the cap is 900 bytes, e.g.
		// 1800 hex characters pass and 1802 fail.
		if (code.length()%2 != 0) {
			return null;
		}
		int num = code.length()/2;
		if (num > 900) {
			return null;
		}
		
		byte[] bcode = this.hexStringToBytes(code);
        long timestamp = System.currentTimeMillis();	
        // The token is hashed from the same millisecond value that is also sent in the timestamp
        // header below.
        String token  = SHA1(timestamp);
       
        try {  
        	String queryUrl = "http://192.168.2.111:8080/rest/1.0/instruction?method=query&type=dynamic";
        	
            URL url = new URL(queryUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            
            httpURLConnection.setRequestMethod("POST");
			
			httpURLConnection.setDoOutput(true);  
            httpURLConnection.setRequestProperty("token", token);
            httpURLConnection.setRequestProperty("connection","close"); 
            httpURLConnection.setReadTimeout(5*1000);
			httpURLConnection.setConnectTimeout(10*1000);
            httpURLConnection.setRequestProperty("timestamp",String.valueOf(timestamp));
			
				
            // The body is the raw decoded bytes, not the hex text.
            DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
          
            out.write(bcode);
           	out.flush(); 
        	out.close();
            
			// Any status other than 200 returns null with the lists still empty.
			int responseCodeInt = httpURLConnection.getResponseCode();
			if (responseCodeInt != HttpURLConnection.HTTP_OK) {
				return null;
			}
			
            InputStream content= (InputStream)httpURLConnection.getContent();
            
            try { 
            	// Lines are joined without separators before the whole text is parsed as one JSON
            	// object.
            	Reader reader = new InputStreamReader(content,"gb2312");	//必须这种类型
           	 	BufferedReader in = new BufferedReader(reader); 
            	String line; 
            	StringBuffer buffer = new StringBuffer();
            	while ((line = in.readLine()) != null) { 
                	buffer.append(line); 
            	}
            	JsonParser parser = new JsonParser();
	            JsonObject json = (JsonObject)parser.parse(buffer.toString());

	            // The count comes from the number field and is used to index into the info array;
	            // each name is an array of byte values decoded as gb2312.
	            int count = json.get("number").getAsInt();
           		JsonArray infoArray = json.get("info").getAsJsonArray();
           		byte[] bname = new byte[32];
           		
           		for(int i = 0; i<count ; i++)
           		{
           			JsonObject item = infoArray.get(i).getAsJsonObject();
           			JsonArray nameArray = item.get("name").getAsJsonArray();
           			String itemUrl = item.get("url").getAsString();
           			int len;
           			// Names longer than 32 byte values are truncated to their first 32.
           			if (nameArray.size() > 32) {
						len = 32;
					}else {
						len = nameArray.size();
					}
					for(int j=0; j<len; j++)
						bname[j] = nameArray.get(j).getAsByte();
					
					MatchInfo info = new MatchInfo();
					ACInfo acinfo = new ACInfo();
					
					String acName = new String(bname,0,len,"gb2312");	//only this name's bytes
        		
        			info.setName(acName);	//MatchInfo's name
        			info.setIndex(i);
        			mResultArray.add(info);
        			
					acinfo.setName(acName);	//ACInfo's name
					acinfo.setUrl(itemUrl);    //ACInfo's url
            		mACInfoArray.add(acinfo);
				}
            }catch (Exception e) { 
            	// Any parse or decoding failure returns null, but entries added before the failure
            	// stay in both lists.
            	Log.e("Cloud Match", "Failed to parse JSON due to: " + e); 
            	return null;
            }finally {
                content.close(); 
               }
			  		
        }catch (MalformedURLException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return mResultArray;	
	}
	
	/**
	 * 根据mResultArray中的MatchInfo信息，从服务器下载空调遥控码文件
	 * 
	 * @param info	mResultArray中的每个成员都是一个MatchInfo
	 * @param filePath 要存放的路径
	 * @return 	null表示下载失败，其他将返回下载文件存放的绝对路径，包括文件名
	 */
	public String downloadACCodeWithACInfo(MatchInfo info ,String filePath){
		// The index must lie within the list from the latest matchCloudAC call, or List.get
		// throws; the name check then rejects a MatchInfo whose index now points at a different
		// entry, such as one kept from an earlier match.
		ACInfo acinfo = mACInfoArray.get(info.getIndex());
		
		if (!acinfo.getName().equals(info.getName()))
		{
			return null;
		}
		String pathUrl = acinfo.getUrl();
		String fileName = getFileNameByUrl(pathUrl);
		// A URL ending in a slash gives an empty name; empty, . and .. are refused so the target
		// is always a plain file name under filePath.
		if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
			return null;
		}
		
		try {
			URL url = new URL(pathUrl);
			HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();  
			httpURLConnection.setConnectTimeout(10*1000);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setRequestMethod("GET");
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String pathString = filePath + File.separator + fileName;
				
				InputStream inputStream = httpURLConnection.getInputStream();
				FileOutputStream fileOutputStream = new FileOutputStream(pathString);
				
				byte[] bytes = new byte[1024];
				int c ;
				while(true){
					// Copies in 1 KB chunks until read returns -1 at end of stream.
					c = inputStream.read(bytes);
					if (c == -1) {
						break;
					}
					fileOutputStream.write(bytes, 0, c);
				}
				inputStream.close();
				fileOutputStream.close();
				
				// A path is returned only if the file exists after writing; non-200 responses and
				// I/O errors all fall through to null.
				File file = new File(pathString);
				if (file.exists()) {
					return pathString;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * XORs each of the first ac_file_data_length bytes with the four-byte key, cycling through it
	 * by i%4; the output array must be at least that long. The two readers below repeat this loop
	 * inline.
	 */
	private void decrypt(byte[] ac_file_data, int ac_file_data_length, byte[] ac_file_data_decry)
	{
		byte[] aes_key = {0x00,0x00,0x00,0x00};
		
		for (int i=0; i<ac_file_data_length; i++){
			ac_file_data_decry[i]=(byte)(ac_file_data[i]^aes_key[i%4]);  
		}
	}
	
	/**
	 * 根据空调文件的存放路径来获取空调产品基本信息
	 * 
	 * @param path 空调文件存放的绝对路径，包括文件名
	 * @return 空调产品基本信息，读取文件失败时返回null
	 */
	public AirConditionProduct getCloudACInfoWithPath(String path){
		// Reads the whole file into memory, applies the same cycled four-byte XOR, then decodes
		// the 108-byte header whose size matches Constants.length_irda_basic_product_t; null is
		// returned if the file can't be opened or read.
		AirConditionProduct productInfo = null;
		File file = new File(path);
		
		BufferedInputStream bin;
		try {
			bin = new BufferedInputStream(new FileInputStream(file));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 
			byte[] buffer = new byte[10];
			int c;
			while ((c = bin.read(buffer)) != -1) {
				baos.write(buffer, 0, c);
			}
			baos.close();
			bin.close();
			byte[] ac_file_data_encry = baos.toByteArray();
			byte[]	ac_file_data_decry = new byte[ac_file_data_encry.length];
			
			byte[] aes_key = {0x00,0x00,0x00,0x00};
			for (int i=0; i<ac_file_data_encry.length; i++){
				ac_file_data_decry[i]=(byte) (ac_file_data_encry[i]^aes_key[i%4]);  
			}
			
			String str = new String(ac_file_data_decry,"gb2312");

			
			//取得名字符串
			byte[] bname = new byte[32];
			for (int i = 0; i<32; i++) {
				bname[i] = ac_file_data_decry[i];
			}
			// All 32 name bytes are decoded, including any padding that follows the name.
			String name = new String(bname, "gb2312");
			
			//取得最大温度
			byte[] bmaxtemp = new byte[4];
			// The maximum temperature sits at offset 32, before the minimum at 36.
			for (int i = 0; i<4; i++) {
				bmaxtemp[i] = ac_file_data_decry[i+32];
			}
			// Each numeric field has a four-byte slot, but one read returns only the slot's first
			// byte as an unsigned value 0..255, e.g. bytes C8 00 00 00 give 200.
			ByteArrayInputStream bytemax = new ByteArrayInputStream(bmaxtemp);
			int maxtemp = bytemax.read();
			
			//最小温度
			byte[] bmintemp = new byte[4];
			for (int i = 0; i<4; i++) {
				bmintemp[i] = ac_file_data_decry[i+36];
			}
			ByteArrayInputStream bytemin = new ByteArrayInputStream(bmintemp);
			int mintemp = bytemin.read();
			
			//取得状态状态数
			byte[] bstatuscount = new byte[4];
			for (int i = 0; i<4; i++) {
				bstatuscount[i] = ac_file_data_decry[i+40];
			}
			ByteArrayInputStream bytestatuscount = new ByteArrayInputStream(bstatuscount);
			int statuscount = bytestatuscount.read();
			
			//取得状态	若不需直接去掉此段
			byte[] bstatus = new byte[8];
			int[] status = new int[2];
			// The two status values take offsets 44 and 48; bstatus is refilled for each and only
			// its first four bytes are used.
			for (int i = 0; i<2; i++) {
				for (int j = 0; j<4; j++) {
					bstatus[j] = ac_file_data_decry[j+44+i*4];
				}
				ByteArrayInputStream bytestatus = new ByteArrayInputStream(bstatus);
				status[i] = bytestatus.read();
			}
			
			//取得制冷模式数
			byte[] bModecount = new byte[4];
			for (int i = 0; i<4; i++) {
				bModecount[i] = ac_file_data_decry[i+52];
			}
			ByteArrayInputStream bytemodecount = new ByteArrayInputStream(bModecount);
			int modecount = bytemodecount.read();
			
			//取得制冷模式
			byte[] bmode = new byte[20];
			int[] mode = new int[5];
			// Five mode slots run from offset 56 to 72, ending right before the speed count at 76.
			for (int i = 0; i<5; i++) {
				for (int j = 0; j<4; j++) {
					bmode[j] = ac_file_data_decry[j+56+i*4];
				}
				ByteArrayInputStream bytemode = new ByteArrayInputStream(bmode);
				mode[i] = bytemode.read();
			}
			
			//取得风速档位数
			byte[] bwinSpeedCount = new byte[4];
			for (int i = 0; i<4; i++) {
				bwinSpeedCount[i] = ac_file_data_decry[i+76];
			}
			ByteArrayInputStream bytespeed= new ByteArrayInputStream(bwinSpeedCount);
			int speedcount = bytespeed.read();
			
			//取得风速值
			byte[] bwindspeed = new byte[16];
			int[] windspeed = new int[4];
			// Four speed slots at offsets 80, 84, 88 and 92.
			for (int i = 0; i<4; i++) {
				for (int j = 0; j<4; j++) {
					bwindspeed[j] = ac_file_data_decry[j+80+i*4];
				}
				ByteArrayInputStream bytespeeds= new ByteArrayInputStream(bwindspeed);
				windspeed[i] = bytespeeds.read();
			}
			
			//取得风向档位数
			byte[] bwindirectCount = new byte[4];
			for (int i = 0; i<4; i++) {
				bwindirectCount[i] = ac_file_data_decry[i+96];
			}
			ByteArrayInputStream bytedirectcount = new ByteArrayInputStream(bwindirectCount);
			int directcount = bytedirectcount.read();
			
			//取得风向
			byte[] bwindirect = new byte[8];
			int[] windirect= new int[2];
			// Two direction slots at 100 and 104 close the header at byte 108.
			for (int i = 0; i<2; i++) {
				for (int j = 0; j<4; j++) {
					bwindirect[j] = ac_file_data_decry[j+100+i*4];
				}
				ByteArrayInputStream bytedirect = new ByteArrayInputStream(bwindirect);
				windirect[i] = bytedirect.read();
			}
			
			productInfo = new AirConditionProduct();
			
					
					productInfo.name = name;
					productInfo.maxTemp = maxtemp;
					productInfo.minTemp = mintemp;
					productInfo.statusCount = statuscount;
					productInfo.status = status;
					productInfo.modeCount = modecount;
					productInfo.mode = mode;
					productInfo.windspeedCount = speedcount;
					productInfo.windspeed = windspeed;
					productInfo.windirectCount = directcount;
					productInfo.windirect = windirect;
					
					return productInfo;
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
			e.printStackTrace();
		}	
		// On a missing file or read error productInfo is still null here.
		return productInfo;
		}
	/**
	 * 根据空调文件的存放路径，遥控产品状态信息来获取当前的产品遥控码
	 * 
	 * @param filePath 空调文件存放的路径
	 * @param state 状态，CLOUD_AC_STATE_OPEN,CLOUD_AC_STATE_CLOSE
	 * @param temperature 当前温度
	 * @param speed 风速，CLOUD_AC_WINDSPEED_LOW，CLOUD_AC_WINDSPEED_MIDDLE，CLOUD_AC_WINDSPEED_HIGH，CLOUD_AC_WINDSPEED_AUTO
	 * @param mode 制冷模式，CLOUD_AC_MODE_COLD,CLOUD_AC_MODE_HEAT,CLOUD_AC_MODE_WIND,CLOUD_AC_MODE_AUTO,CLOUD_AC_MODE_HUMIDITY
	 * @param key 按钮，CLOUD_AC_KEY_SWITCH,CLOUD_AC_KEY_TEMP_ADD,CLOUD_AC_KEY_TEMP_SUB,CLOUD_AC_KEY_WIND_SPEED,CLOUD_AC_KEY_MODE
	 * @param productInfo 空调产品基本信息
	 * @return 可直接作为空调遥控码来发送的字符串
	 */
	public String getCloudACDataWithPath(String filePath, BLCloudACState state,  int temperature, BLCloudACWindSpeed speed, 
			BLCloudACMode mode, BLCloudACKey key,AirConditionProduct productInfo){
		IrdaConState ircon = new IrdaConState();
		ircon.windDirect = BLCloudACWindDirect.CLOUD_AC_WINDDIRECT_AUTO;
		ircon.temperature = temperature;
		ircon.windSpeed = speed;
		ircon.mode = mode;
		ircon.status = state;
		String hexCode = null;
		
		// After the 108-byte header the file holds 960-byte frames, nested as 3840 = 4 × 960 for
		// the four speed ordinals, 57600 = 15 × 3840 for temperature steps above minTemp, and
		// 288000 = 5 × 57600 for the five mode ordinals, with one such block per key.
		int start_point = 0;
		// Turning off a product whose statusCount is 1, or pressing the switch key when
		// statusCount is 0, uses the frame directly after the header.
		if(state==BLCloudACState.CLOUD_AC_STATE_CLOSE&&productInfo.statusCount==1){
			start_point = Constants.length_irda_basic_product_t;
		}else if(productInfo.statusCount==0&(key == BLCloudACKey.CLOUD_AC_KEY_SWITCH)){
			start_point = Constants.length_irda_basic_product_t;
		}else if(state == BLCloudACState.CLOUD_AC_STATE_OPEN){
			// When on, the offset skips the header and one frame, then indexes by key, mode,
			// degrees above minTemp and speed; e.g. key SWITCH (0), mode COLD (1), 26 degrees with
			// minTemp 16, speed LOW (1): 108 + 960 + 0 + 57600 + 10 × 3840 + 960 = 98028.
			start_point = Constants.length_irda_basic_product_t
				+ Constants.length_irda_con_low_frame_t
				+ (key.ordinal())*Constants.length_irda_con_low_frame_mode_t
				+ (mode.ordinal())*Constants.length_irda_con_low_frame_temp_t
				+ (ircon.temperature-productInfo.minTemp)*Constants.length_irda_con_low_frame_speed_t 
				+ (speed.ordinal())*Constants.length_irda_con_low_frame_t;
		}else{
			// Off with any other statusCount: only the key selects a block, and its first frame is
			// used.
			start_point = Constants.length_irda_basic_product_t
				+ Constants.length_irda_con_low_frame_t
				+ (key.ordinal())*Constants.length_irda_con_low_frame_mode_t;			
		}
		
		try {
			File file = new File(filePath);
			BufferedInputStream bin;
			bin = new BufferedInputStream(new FileInputStream(file));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[10];
			int c;
			while ((c = bin.read(buffer)) != -1) {
				baos.write(buffer, 0, c);
			}
			baos.close();
			bin.close();
			byte[] ac_file_data_encry = baos.toByteArray();
			byte[]	ac_file_data_decry = new byte[ac_file_data_encry.length];
			byte[] aes_key = {0x00,0x00,0x00,0x00};
			// The same cycled XOR as in getCloudACInfoWithPath, over the whole file.
			for (int i=0; i<ac_file_data_encry.length; i++){
				ac_file_data_decry[i]=(byte) (ac_file_data_encry[i]^aes_key[i%4]);  
			}
		
			byte[] buffertemp = new byte[Constants.length_irda_con_low_frame_t];
			// Exactly one 960-byte frame is copied, so hexCode starts as 1920 characters.
			System.arraycopy(ac_file_data_decry, start_point, buffertemp, 0, Constants.length_irda_con_low_frame_t);
			hexCode = this.convertToHex(buffertemp);
			
			 if (hexCode == null || hexCode.length()<8) {
				 return null;
			 }
			 
			 //第3、4字节为小端序的红外码长度
			 String lenStr = hexCode.substring(4, 8);
			 String lowByte = lenStr.substring(0, 2);
			 String highByte = lenStr.substring(2, 4);
			 
			 // Swapping the two bytes gives an ordinary hex number, e.g. 34 01 becomes 0134 = 308,
			 // so the first 616 hex characters are kept.
			 String lenBigEndian = highByte+lowByte;
			 int length = Integer.parseInt(lenBigEndian, 16);
			 Log.e("length",String.valueOf(length));
			 hexCode = hexCode.substring(0, length*2);
		
		} catch (IOException e) {
			}
		// Still null if reading the file raised an IOException, since hexCode had not been set
		// yet.
		return hexCode;

	}
	
	/**
	 * Hashes the timestamp wrapped in fixed prefix and suffix text as ISO-8859-1 bytes (one per
	 * char, so salted.length() equals the byte count) and returns 40 lowercase hex characters; any
	 * exception yields an empty string.
	 */
	public String SHA1(long timestamp) {
	        String resultString="";
	        try {  
	            MessageDigest md = MessageDigest.getInstance("SHA-1");  
	        	String salted = "TOKEN_SALT_PREFIX"+timestamp+"TOKEN_SALT_SUFFIX";
	        	
	            md.update(salted.getBytes("iso-8859-1"), 0, salted.length());  
	            byte[] sha1hash = md.digest();  
	            resultString = this.convertToHex(sha1hash);    
	            
	        } catch (Exception e) {    
	        }
			return resultString;  
	    }   
		
		/**
		 * Upper-cases first because charToByte looks digits up in an upper-case table; each pair
		 * becomes one byte, e.g. "1f" gives 1 << 4 | 15 = 31. Null or empty input returns null,
		 * and a trailing odd character is dropped by the integer division.
		 */
		public byte[] hexStringToBytes(String hexString) 
		{
			if (hexString == null || hexString.equals("")) 
			{
				return null;
			}
		
			 hexString = hexString.toUpperCase();
		
			 int length = hexString.length() / 2;
			
			 char[] hexChars = hexString.toCharArray();
			
			 byte[] d = new byte[length];
			
			for (int i = 0; i < length; i++) 
			{
				int pos = i * 2;
			
				d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
			}
			return d;
		}
		
		private byte charToByte(char c) 
		{
			 // The digit's value 0..15 is its position in the table; a character not in it gives
			 // -1.
			 return (byte) "0123456789ABCDEF".indexOf(c);
		}

		
		/**
		 * Pads values below 16 with a leading zero so every byte becomes exactly two lowercase hex
		 * characters, e.g. 0x0A gives "0a" and byte -1 gives "ff".
		 */
		private String convertToHex(byte[] data) 
		{   
		        StringBuffer buf = new StringBuffer();  
		        int length = data.length;
		        for (int i = 0; i < data.length; i++) 
		        {   
		            if (Integer.toHexString(0xFF & data[i]).length() == 1) 
		            {  
		            	buf.append("0").append(Integer.toHexString(0xFF & data[i]));  
		            } else 
		            {  
		            	buf.append(Integer.toHexString(0xFF & data[i]));  
		            }  
		        }
		        return buf.toString();
		   }
		
		
		/**
		 * Takes the text after the last slash; with no slash lastIndexOf gives -1 and the whole
		 * string comes back, e.g. ".../codes/ac01.bin" gives "ac01.bin".
		 */
		public String getFileNameByUrl(String url) 
		{  
			int position = url.lastIndexOf("/");
	        return url.substring(position+1);
		}
		
		/**
		 * Rebuilds an object from Java serialization bytes; any failure is printed and null
		 * returned.
		 */
		private Object ByteToObject(byte[] bytes) 
		{ 
			Object obj = null; 
			try { 
				ByteArrayInputStream bi = new ByteArrayInputStream(bytes); 
				ObjectInputStream oi = new ObjectInputStream(bi);

				obj = oi.readObject(); 
				bi.close(); 
				oi.close();
			} catch (Exception e) { 
				System.out.println("translation" + e.getMessage()); 
				e.printStackTrace(); 
			}
			return obj; 
		}
		
		 /**
		  * Serializes obj with Java serialization; any exception, such as a non-serializable
		  * object, is swallowed and null returned.
		  */
		 public byte[] ObjectToByte(java.lang.Object obj) 
		 { 
	        byte[] bytes = null; 
	        try { 
	            	            
	            ByteArrayOutputStream bo = new ByteArrayOutputStream(); 
	            ObjectOutputStream oo = new ObjectOutputStream(bo); 
		        oo.writeObject(obj);

	            bytes = bo.toByteArray();

	            bo.close(); 
	            oo.close(); 
	        } catch (Exception e) { 
	        } 
	        return bytes; 
	    } 
}
