/*
 * Extracts a zip file, or one renamed entry of it, with the zip4j library and reports progress to
 * an Android Handler. Unzip prepares the ZipFile and starts extraction in zip4j's own background
 * thread. It then starts a ProgressRunnable that polls the shared ProgressMonitor every 100 ms and
 * posts CompressStatus codes with CompressKeys data to the handler, so Unzip returns before
 * extraction finishes.
 */
package com.zensatra.etsetup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.zip.ZipException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

/**
 * 第三方类库解压Zip的方法。
 */
public class Zip4jSp
{
/**
** ZIP压缩文件进度
**/

        public static void Unzip(File zipFile, String outputDir, String filePassword,
			String charset,Handler handler,boolean deletezipfile,String filename,String newfilename) throws Exception
	{
		ZipFile zFile = new ZipFile(zipFile);
		zFile.setFileNameCharset(TextUtils.isEmpty(charset) ? "UTF-8" : charset); // 设置文件名编码，在GBK系统中需要设置
		// Validity is checked before anything is created, so a damaged archive throws without
		// making outputDir.
		if (!zFile.isValidZipFile())
			throw new ZipException("Compressed files are not illegal, may be damaged.");
		File destDir = new File(outputDir); // 解压目录
		// mkdir creates only the last folder, so this step succeeds only when the parent of
		// outputDir already exists.
		if (!destDir.exists())
			destDir.mkdir();
		// The password is applied only for an encrypted archive, so for an unencrypted one
		// filePassword may be null.
		if (zFile.isEncrypted())
			zFile.setPassword(filePassword.toCharArray()); // 设置密码
		ProgressMonitor progressMonitor = zFile.getProgressMonitor();
        // With run-in-thread set, the extract calls below return right away and the monitor is
        // updated from zip4j's worker thread.
        zFile.setRunInThread(true); // 设置线程

        // Given an entry name, only that entry is extracted into outputDir under newfilename; a
        // null name extracts everything and ignores newfilename.
        if(filename != null ){zFile.extractFile(filename, outputDir,null, newfilename);}else{zFile.extractAll(outputDir);} // 解压压缩文件到指定目录
        // Polling starts once extraction has, so an extract call that throws reports nothing.
        new Thread(new ProgressRunnable(handler,progressMonitor,deletezipfile,zipFile)).start();
			
	}
/**
 * Holds only the four values passed in and stops after it sends exactly one COMPLETED or ERROR
 * message.
 */
static class ProgressRunnable implements Runnable {
		private final Handler handler;
        private final ProgressMonitor progressMonitor;
		private final boolean deletezipfile;
		private final File zipFile;
        
    @Override
    public void run() {
        try {
            // Without a handler nothing is reported; the early return still runs the finally
            // block.
            if (handler == null) {
                if(deletezipfile){zipFile.deleteOnExit();}
                return;
            }
 
            handler.sendEmptyMessage(CompressStatus.START);// 开始
            while (true){
                // Sleeping first means the first HANDLING message follows START by 100 ms; an
                // interrupt here goes to the catch and ends polling with ERROR.
                Thread.sleep(100);							   //每隔0.1秒读取百分比
                int percent = progressMonitor.getPercentDone(); //读取百分比
 
                // 发送消息
                Bundle data = new Bundle();
                data.putInt(CompressKeys.PERCENT, percent);
                Message msg = new Message();
                msg.what = CompressStatus.HANDLING;
                msg.setData(data);
                handler.sendMessage(msg);
 
                // COMPLETED is sent once, right after the message that carries 100 or the first
                // one after the monitor is no longer busy (zip4j resets it to 0% when it ends);
                // ERROR, with zip4j's message, instead if the extraction failed.
                if (percent >= 100 || progressMonitor.getState() == ProgressMonitor.STATE_READY){
                    if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                        data = new Bundle();
                        data.putString(CompressKeys.ERROR, progressMonitor.getException().getMessage());
                        msg = new Message();
                        msg.what = CompressStatus.ERROR;
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(CompressStatus.COMPLETED); // 完成
                    }
                    break;
                }
            }
        } catch (InterruptedException e){
            // Interruption is reported like a failed extraction, with the exception's message as
            // the error text.
            Bundle data = new Bundle();
            data.putString(CompressKeys.ERROR, e.getMessage());
            Message msg = new Message();
            msg.what = CompressStatus.ERROR;
            msg.setData(data);
            handler.sendMessage(msg);
            e.printStackTrace();
        } finally{
    // deleteOnExit only marks the file for removal when the virtual machine exits normally;
    // nothing is deleted at this point.
    if(deletezipfile){zipFile.deleteOnExit();}
}
    }
     ProgressRunnable(Handler handler,ProgressMonitor progressMonitor,boolean deletezipfile, File zipFile){
            this.handler = handler;
            this.progressMonitor = progressMonitor;
            this.deletezipfile = deletezipfile;
            this.zipFile = zipFile;
        }
	
}
}
