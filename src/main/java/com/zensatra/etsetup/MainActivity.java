/*
 * Extracts bundled data from this app's own package onto the device's internal shared storage,
 * then offers to install a bundled APK. The unzip button extracts one OBB entry from this app's
 * APK through Zip4jSp, whose polling thread posts CompressStatus codes to UpdateHandler, and then
 * starts a CopyThread that copies more asset files beside it. The install button only finds its
 * APK after that copy has run. Every storage path is built from inpath(), which picks a mounted,
 * writable, non-removable volume by reflection on StorageManager.
 */
package com.zensatra.etsetup;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends Activity {
    private TextView text1;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    /**
     * ProgressHandler scales this value against 10000, so 10000 is shown as 100%.
     */
    private int progressValue;
    /**
     * banben feeds appname below, giving "et.apk"; obbpath is appended to inpath(), which is why
     * it starts with a slash.
     */
    String banben="et";
    String obbpath="/Android/obb/com.eltechs.et/";
    String obbname="main.41.com.eltechs.et.obb";
    String pj="pj.apk";
    String appname=banben+".apk";
    /**
     * Built with the no-argument Handler constructor while the activity is created on the main
     * thread, so messages posted from Zip4jSp's polling thread are handled on the UI thread, where
     * text1 may be changed.
     */
    private Handler _handler = new UpdateHandler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this,"com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        text1=super.findViewById(R.id.text1);
        button1=super.findViewById(R.id.btn1);
        button2=super.findViewById(R.id.btn2);
        button4=super.findViewById(R.id.btn4);
        button5=super.findViewById(R.id.btn5);
        // The unzip and install buttons share no fields; the install button depends on the unzip
        // button only through the files it leaves on storage.
        button1.setOnClickListener(new UnzipClickListener());
        button2.setOnClickListener(new InstallClickListener());
        button4.setOnClickListener(new WebsiteClickListener());
        button5.setOnClickListener(new QqClickListener());


    }
	/**
	 * Returns the path of the last volume that exists as a writable directory, is mounted and is
	 * not removable, or null if none matches. getVolumeList, getPath, isRemovable and
	 * getVolumeState are all looked up by reflection, so a missing method ends the scan early and
	 * leaves path at whatever matched before.
	 */
	private String inpath() {
		String path = null;
		StorageManager sm = (StorageManager) this.getSystemService(STORAGE_SERVICE);
		try {
			Method getVolumeList = android.os.storage.StorageManager.class
                .getMethod("getVolumeList");
			getVolumeList.setAccessible(true);
			Object[] storageVolumes = (Object[]) getVolumeList.invoke(sm);
			if (null != storageVolumes) {
				for (int i = 0; i < storageVolumes.length; i++) {
					Object storageVolumeElement = storageVolumes[i];
					String p = (String) storageVolumeElement.getClass()
                        .getMethod("getPath").invoke(storageVolumeElement);
					StorageInfo s = new StorageInfo(p);
					File f = new File(s.path);
					if (f.exists() && f.isDirectory() && f.canWrite()) {
						Method isRemovable = storageVolumeElement.getClass()
                            .getMethod("isRemovable");
						try {
							Method getState = Class.forName(
								"android.os.storage.StorageManager").getMethod(
								"getVolumeState", String.class);
							// If this lookup fails, the exception is only printed and s.state
							// keeps its earlier value, which then decides isMounted().
							s.state = (String) getState.invoke(sm, s.path);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (s.isMounted()) {
							s.isRemovable = (Boolean) isRemovable
                                .invoke(storageVolumeElement);
							if (!s.isRemovable) {
								// path is overwritten on each match, so with several internal
								// volumes the later one in the list wins.
								path = p;
							}
						}
					}
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return path;
	}

    class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(!Thread.currentThread().isInterrupted()){
                switch (msg.what){
                    case 1:
                        // Multiplying before dividing keeps integer precision: progressValue 2500
                        // gives 25%, while 12000 gives 120, which is shown as 100%.
                        int i = progressValue * 100 / 10000;
                        if (i>100) {
                            text1.setText(100 + "%");
                        } else {
                            text1.setText(i + "%");
                        }
                        break;
                }
            }
        }
    }

    private class UnzipClickListener implements View.OnClickListener {

      @Override
      public void onClick(View v) {
        // ipath is the OBB folder on the chosen volume; the OBB is not a separate file but the
        // entry assets/<obbname> inside this app's own APK, whose path getPackageResourcePath()
        // returns.
        String ipath=inpath()+obbpath;
      String obbpathname="assets/"+obbname;
      File obb = new File(getApplicationContext().getPackageResourcePath()); 
      try { 
          // No password or charset is passed, so entry names are read as UTF-8; the single entry
          // is written as obbname into ipath and progress goes to _handler.
          Zip4jSp.Unzip(obb, ipath, null,
                  null,_handler,true,obbpathname,obbname); 
      } catch (Exception e) { 
          e.printStackTrace(); 
          // If Unzip threw, the error is shown and nothing is copied.
          text1.setText(e.getMessage());
          return;
      }
     // zip4j runs the extraction in its own thread, so Unzip returns at once and this copy runs
     // while extraction may still be in progress.
     new CopyThread(ipath).start();
}

 class CopyThread extends Thread {
    private final String ipath;

    CopyThread(String ipath) {
            this.ipath=ipath;
    }

    @Override
    public void run() {
    try{
      // The two APKs go next to the OBB, where the install button looks for et.apk. CopyAssetsFile
      // reports failure by returning false rather than throwing, so one failed copy does not stop
      // the next.
      CopyAssetsFile(appname,ipath);
      CopyAssetsFile(pj,ipath);
      CopyAssetsFile("saolei.exe",inpath()+"/ExaGear");
    }catch (Exception e){}
    }
}

    }

    private class InstallClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Until the unzip button has run and CopyThread has copied et.apk, this file is absent
            // and the error text is shown instead.
            String ipath=inpath()+obbpath+appname;            
            File file =new File(ipath); 
            if (file.exists()) 
            { 
                Intent intent=new Intent(Intent.ACTION_VIEW); 
                // A file Uri with the APK MIME type hands the file to the system package installer
                // through ACTION_VIEW.
                intent.setDataAndType(Uri.fromFile(file), 
                    "application/vnd.android.package-archive"); 
                startActivity(intent); 
            } 
            else 
            { 
                text1.setText("错误！请先安装数据包！"); 
            } 
        }
    }
    /**复制assets下面的文件*/
    private Boolean CopyAssetsFile(String filename, String outPath) {
        // Returns true only if the asset was fully copied to outPath/filename; any exception while
        // opening, reading or writing is printed and makes the result false.
        Boolean isSuccess=new Boolean(true);

        AssetManager assetManager = this.getAssets();
        File outFile = new File(outPath);
        // mkdirs creates every missing parent, so outPath may be several levels deep.
        if (!outFile.exists()) {
            outFile.mkdirs();
        }
        // 例如d:/folder/test.txt，"d:/folder/"就是Path，test.txt为filename
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            String newFileName = outPath + '/' + filename;
            out = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];// 每次存取1K
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // On success the streams are closed and set to null here, so the finally block skips
            // them; flush before close pushes the last partial chunk out.
            if (in != null) {
                in.close();
                in = null;
            }
            if (out != null) {
                out.flush();
                out.close();
                out = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess=new Boolean(false);
        } finally {
            // After a failed read or write, the streams are still open here.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }	
    
     private class WebsiteClickListener
    implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // startActivity throws ActivityNotFoundException if no installed app handles this URI.
            Uri uri = Uri.parse("http://downloads.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }
    private class QqClickListener
    implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The custom scheme only resolves if an app registered for it is installed; otherwise
            // startActivity throws ActivityNotFoundException.
            Intent intent= new Intent();
            Uri uri = Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&source=qrcode&uin=100000000");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);          
            startActivity(intent);
        }
    }
    
     /**
      * Maps each CompressStatus code from Zip4jSp's polling thread to text in text1; any other
      * code is ignored. HANDLING and ERROR carry their value in the message Bundle under the
      * CompressKeys names.
      */
     class UpdateHandler extends Handler{
    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
            case CompressStatus.START:
                text1.setText("开始...");
                break;
            case CompressStatus.COMPLETED:
                text1.setText("完成");
                break;
            case CompressStatus.HANDLING:
                int percentI = msg.getData().getInt(CompressKeys.PERCENT);
                    text1.setText(percentI + "%");
                    break;
            case CompressStatus.ERROR:
                String error = msg.getData().getString(CompressKeys.ERROR);
                text1.setText(error);
                break;
        }
    }
    }

    }
