package com.drarivik.backupmaster.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.BackupEngineListener;
import com.drarivik.backupmaster.engine.BackupModule;
import com.drarivik.common.util.FileUtils;
import com.drarivik.common.util.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public final class BackupWifi implements BackupModule {
	
	Context context = null;
	BackupEngineListener listener = null;
	
	private boolean paused = false;
	int wifiStateBefore = 0;
	private int networkCount = 0;
	private int restoreNetworkCount = 0;
	private int backupFileState = 0;
	private long tmpFileSize = 0;
	private long restoreFileSize = 0;
	private long configFileSize = 0;
	private long backupFileSize = 0;
	
	private RootUtil rootShell = RootUtil.getInstance();
	
	public BackupWifi(Context context, BackupEngineListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public int cancel() {
		paused = true;
		return 0;
	}

	@Override
	public int resume() {
		paused = false;
		return 0;
	}

	@Override
	public int scan() {
		networkCount = 0;
		tmpFileSize = 0;
		if(paused)
			return -1;
		
		if(!rootShell.isRootReady())
		{
			Logger.log("errror", "BackupWifi.scanForBackup() 非root状态");
			return 0;
		}
		
		Logger.log("debug", "BackupWifi.scanForBackup() 备份扫描wifi开始");
		String tmp = BackupPaths.tempDir + "wifi_tmp";
		File dir = new File(BackupPaths.tempDir);
		if(!dir.exists()) dir.mkdirs();
		
		//复制wifi文件到临时文件
		rootShell.copyFile("/data/misc/wifi/wpa_supplicant.conf", tmp);
		
		// 分析wifi条目个数
		try {
			File tmpFile = new File(tmp);
			if (tmpFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(tmpFile));
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.indexOf("network=") != -1)
						networkCount++;
				}
				br.close();
			} else {
				Logger.log("errror", "BackupWifi.scanForBackup() 拷贝wifi临时文件失败");
			}
		} catch (Exception e) {
			Logger.log("exception" , "BackupWifi.scanForRestore()  备份扫描wifi异常" + e.getMessage());
		}
		
		//取备份文件大小
		File f = new File(tmp);		
		tmpFileSize = f.length();
		
		//删除临时文件
		if(f.exists()) f.delete();
		
		Logger.log("debug", "BackupWifi.scanForBackup() 备份扫描wifi完成");
		return 0;
	}

	@Override
	public int backup() {
		if(paused)
			return -1;
		
		if(!rootShell.isRootReady())
		{
			Logger.log("errror", "BackupWifi.backup() 非root");
			return 1;
		}
		
		Logger.log("debug", "BackupWifi.backup() 备份wifi开始");
		String storePath = BackupPaths.wifiBackupPath;
		
		//备份wifi文件
		rootShell.copyFile("/data/misc/wifi/wpa_supplicant.conf", storePath);
		File f = new File(storePath);
		
		if(!f.exists()){
			Logger.log("error", "BackupWifi.backup() 备份wifi失败:文件保存失败");
			return 1;
		}
		
		backupFileSize = f.length();
		
		Logger.log("debug", "BackupWifi.backup() 备份wifi结束");
		return 0;
	}

	@Override
	public int scanRestore() {
		if(paused)
			return -1;
		
		Logger.log("debug", "BackupWifi.scanForRestore() 还原扫描wifi开始");
		String tmp = BackupPaths.wifiBackupPath;
		
		restoreNetworkCount = 0;
		
		File file = new File(tmp);
		if(file.exists()) {
			restoreFileSize = new File(tmp).length(); //总大小
		
			try {
				
				file = new File(tmp);
				if (file.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = br.readLine()) != null) {
						if (line.indexOf("network=") != -1)
							restoreNetworkCount++;
					}
					br.close();
				}
			} catch (Exception e) {
				Logger.log("exception" , "BackupWifi.scanForRestore()  扫描wifi文件异常" + e.getMessage());
			}
		}
		
		Logger.log("debug", "BackupWifi.scanForRestore() 还原扫描wifi结束");
		return 0;
	}

	/**
	 * 还原时把备份中系统文件尚不包含的network节合并进去，已有的内容不重复添加。
	 */
	@Override
	public int restore() {
		if(paused)
			return -1;
		
		if(!rootShell.isRootReady())
			return 1;
		
		Logger.log("debug", "BackupWifi.restore()  还原wifi开始" );
		
		String sdWifi = BackupPaths.wifiBackupPath;
		String tmpWifi = BackupPaths.tempDir + "wifi_tmp"; //临时文件，备份回数据时使用
		
		//现可能是wifi打开的
		try {
			
			WifiManager wifiMgr = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiStateBefore = wifiMgr.getWifiState();
			
			if(wifiStateBefore != WifiManager.WIFI_STATE_DISABLED){
				// 如果是开着的，就直接关闭
				wifiMgr.setWifiEnabled(false);
			}else{
				//关了的情况下，配置文件不存在时打开一次wifi
				if (!rootShell.isFileExist("/data/misc/wifi/wpa_supplicant.conf")) {
					wifiMgr.setWifiEnabled(true);
					// Enable后等待生成配置文件，最多等10秒
					int waited = 0;
					while (wifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED && waited++ < 100) {
						Thread.sleep(100);
					}
					
					wifiMgr.setWifiEnabled(false); // 关闭wifi
				}
			}
			

		} catch (Exception e) {
			Logger.log("exception" , "BackupWifi.restore()  操作wifi开关异常" + e.getMessage());
		}
		
		// 直接替换原来的文件即可
		if (!rootShell.isFileExist("/data/misc/wifi/ipconfig.txt")) {
			rootShell.replaceFile(this.context.getPackageName(), sdWifi, "/data/misc/wifi/wpa_supplicant.conf");
		} else {
			try {
				//先读取现有的内容到一个字符串
				String oldContent = "";
				
				//首先复制到临时文件
				rootShell.copyFile("/data/misc/wifi/wpa_supplicant.conf", tmpWifi);
				File file = new File(tmpWifi);
				if (file.exists()) {
					// 读取现有的文件内容
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = br.readLine()) != null) {
						oldContent += line + "\n";
					}
					br.close();
					
					// 取出备份节内容
					String newContent = "\n";
					String item = "";
					boolean start = false;
					
					file = new File(sdWifi);

					br = new BufferedReader(new FileReader(file));
					line = null;
					while ((line = br.readLine()) != null) {
						if (line.indexOf("network=") != -1 && item.isEmpty()) {
							start = true;
						}
						
						if (line.indexOf("}") != -1) {
							// 不包含已有的network中
							item += line + "\n";
							
							if(!oldContent.contains(item))
								newContent += item;
							
							item = "";
							start = false;
						}
						
						if (start)
							item += line + "\n";
					}
					br.close();
						
					//把新内容写到临时文件
					if (newContent.length() > 3){
						FileWriter fw = new FileWriter(tmpWifi, true);
						fw.write(newContent);
						fw.close();
					
						//把临时文件替换到系统文件
						rootShell.replaceFile(this.context.getPackageName(), tmpWifi, "/data/misc/wifi/wpa_supplicant.conf");
					}
																
					// 删除临时文件
					file = new File(tmpWifi);
					while(file.exists()){						
						rootShell.deleteFile(tmpWifi);	
					}
				}
			} catch (Exception e) {
				Logger.log("exception" , "BackupWifi.restore()  还原wifi文件异常" + e.getMessage());
			}
		}
		
		final Context context = this.context;
		// 还原前处于开启中算开启，关闭中或未知算关闭，否则状态再也等不到
		final int wifiStateAfter = (wifiStateBefore == WifiManager.WIFI_STATE_ENABLED || wifiStateBefore == WifiManager.WIFI_STATE_ENABLING)
				? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;

		//还原后wifi要尝试原来的状态
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while(true){
						Thread.sleep(500);
						
						WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						if (manager.getWifiState() == wifiStateAfter)
							// 与还原前状态一致，则退出
							break;
						
						//已关闭则重新打开，否则继续等待
						if (manager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
							manager.setWifiEnabled(true);
						} else {
							Thread.sleep(500);// 循环等待
							continue;
						}

					} // end while
				} catch (Exception e) {
					Logger.log("exception" , "BackupWifi.restore()  还原wifi开关异常" + e.getMessage());
				}
			}
		}).start();
		
		Logger.log("debug", "BackupWifi.restore()  还原wifi结束" );
		return 0;
	}

	@Override
	public int scanRemove() {
		String tmp = BackupPaths.wifiBackupPath;
		File file = new File(tmp);
		if(!file.exists()){	
			backupFileState = 0;//不存在
			configFileSize = 0;
			return -1;
		}else{
			backupFileState = 1;//存在
			configFileSize = file.length();//备份文件大小
		}
		
		return 0;
	}

	@Override
	public int remove() {
		if(paused)
			return -1;
		
		int ret = -1;
		String tmp = BackupPaths.wifiBackupPath;
		File file = new File(tmp);
		if(file.delete()){
			ret = 0;
		}
		
		return ret;
	}

	@Override
	public int getCategory() {
		// 备份的顺序
		return 9;
	}
	
	@Override
	public int getTypeId() {
		// 分类
		return 1;
	}

	@Override
	public String getTitle() {
		// 标题
		return context.getString(R.string.bk_wifi);
	}

	@Override
	public String getDescription() {
		return "";
	}
	
	@Override
	public int getPriority() {
		return 75;
	}

	@Override
	public long getSourceSize() {
		String tmp = BackupPaths.wifiBackupPath;
		return FileUtils.sizeOf(tmp);
	}

	@Override
	public int getIconRes() {
		// 图标
		return R.drawable.bk_ic_wifi;
	}
	
	@Override
	public int getItemCount(){
		return networkCount;
	}
	
	@Override
	public int getRestoreCount(){
		return restoreNetworkCount;
	}
	
	@Override
	public int getRemoveCount(){
		return backupFileState;
	}
	
	@Override
	public long getBackupSize(){
		return tmpFileSize;
	}
	
	@Override
	public long getRestoreSize(){
		return restoreFileSize;
	}
	
	@Override
	public long getRemoveSize(){
		return configFileSize;
	}
}
