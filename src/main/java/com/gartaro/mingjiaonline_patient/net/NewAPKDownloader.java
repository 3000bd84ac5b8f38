/*
 * Downloads one file over HTTP into the external storage root using three threads, each fetching
 * its own byte range with a Range request and writing it at its offset in a presized
 * RandomAccessFile. download or downloadByNotification first reads the content length, sizes the
 * data file and zeroes a temp file holding one int of progress per thread. It then starts the
 * DownloadThread instances and a one-second Timer that reports progress, either to a
 * ProgressDialog or as a percent Message to the Handler. The threads share totalFinish, added to
 * under the outer instance's lock, and the isPause flag, which pause sets so that each thread
 * stops at its next chunk. The thread that sees totalFinish equal totalLen and deletes the temp
 * file posts the finished File and cancels the timer.
 */
package com.gartaro.mingjiaonline_patient.net;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class NewAPKDownloader
{

	private URL url;
	private boolean isPause;
	private Timer timer;
	private TimerTask task;

	/**
	 * Start time in milliseconds, read only for the elapsed time printed on completion.
	 */
	private long begin;
	private int totalLen; // 总大小
	private int totalFinish; // 已经下载完成的大小
	private int threadLen; // 每条线程需要下载的大小
	private static final int THREAD_AMOUNT = 3; // 3条线程下载

	private File tempFile;
	private File dataFile;

	/**
	 * Message what codes sent to the handler: progress messages carry an Integer percent, success
	 * carries the downloaded File.
	 */
	private static final int DOWNLOAD_PROSS = 24;
	private static final int DOWNLOAD_SUCCESS = 25;
	private Handler handler;

	/**
	 * 
	 * @param downloadPath
	 * @param handler
	 * @throws IOException
	 */
	public NewAPKDownloader(String downloadPath, Handler handler)
			throws IOException
	{
		this.url = new URL(downloadPath);
		// The local name is the text after the last slash, so a URL ending in /app.apk saves as
		// app.apk, with its progress record in app.apk.temp.
		this.dataFile = new File(Environment.getExternalStorageDirectory(),downloadPath.substring(downloadPath.lastIndexOf("/") + 1));
		this.tempFile = new File(dataFile.getAbsolutePath() + ".temp");
		this.handler = handler;

	}

	/**
	 * 暂停
	 */
	public synchronized void pause()
	{
		isPause = true;
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if(task!=null)
		{
			task = null;
		}
	}

	/**
	 * 下载
	 * 
	 * @param pd
	 * @return 下载好的文件
	 * @throws IOException
	 */
	public File download(final ProgressDialog pd) throws IOException
	{
		isPause = false; // 初始化暂停状态
		totalFinish = 0; // 临时文件重新写0, 已下载大小也从0算起
		// 1、连接URL，读取服务器资源大小
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(3000);

		totalLen = conn.getContentLength();
		conn.disconnect();
		System.out.println("总大小" + totalLen);
		// Max and progress are both in units of 1000 bytes, so a 5,000,000-byte file gives a max
		// of 5000.
		pd.setMax(totalLen / 1000);

		// 2、计算每一条线程需要下载的大小
		threadLen = (totalLen + THREAD_AMOUNT - 1) / THREAD_AMOUNT;

		// 3、生成和服务器资源同样大小的文件, 为了具备随机访问的能力, 使用RandomAccessFile
		if (dataFile.exists())
			dataFile.delete();
		// Mode "rws" writes each change through to storage, and presizing lets every thread seek
		// straight to its own offset.
		RandomAccessFile raf = new RandomAccessFile(dataFile, "rws");
		raf.setLength(totalLen);
		raf.close();

		// 4、生成用于保存每条线程下载的大小的临时文件, 写入每条线程下载的大小初始值
		if (tempFile.exists())
			tempFile.delete();
		// Each count is a 4-byte int, so thread i's record sits at offset i * 4.
		RandomAccessFile tempraf = new RandomAccessFile(tempFile, "rws");
		for (int i = 0; i < THREAD_AMOUNT; i++)
		{
			tempraf.writeInt(0);
		}
		tempraf.close();

		// 5、启动3条线程分段下载
		for (int i = 0; i < THREAD_AMOUNT; i++)
		{
			// Because the temp records were just zeroed, every thread starts at the beginning of
			// its segment.
			new DownloadThread(i).start();
		}

		begin = System.currentTimeMillis();
		timer = new Timer();
		task = new TimerTask()
		{
			@Override
			public void run()
			{
				// 直接调用pd.set, 子线程不能更新UI
				pd.setProgress(totalFinish / 1000);
			}
		};

		timer.schedule(task, 1000, 1000); // 每一秒刷新一次

		// Returns as soon as the threads and timer are running; the file is complete only when
		// DOWNLOAD_SUCCESS reaches the handler.
		return dataFile;
	}

	/**
	 * 下载, 通过Handler发送进度
	 * 
	 * @return 下载好的文件
	 * @throws IOException
	 */
	public File downloadByNotification() throws IOException
	{
		isPause = false; // 初始化暂停状态
		totalFinish = 0; // 临时文件重新写0, 已下载大小也从0算起
		// 1、连接URL，读取服务器资源大小
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(3000);

		totalLen = conn.getContentLength();
		conn.disconnect();
		System.out.println("总大小" + totalLen);

		// 2、计算每一条线程需要下载的大小
		threadLen = (totalLen + THREAD_AMOUNT - 1) / THREAD_AMOUNT;

		// 3、生成和服务器资源同样大小的文件, 为了具备随机访问的能力, 使用RandomAccessFile
		if (dataFile.exists())
			dataFile.delete();
		RandomAccessFile raf = new RandomAccessFile(dataFile, "rws");
		raf.setLength(totalLen);
		raf.close();

		// 4、生成用于保存每条线程下载的大小的临时文件, 写入每条线程下载的大小初始值
		if (tempFile.exists())
			tempFile.delete();
		RandomAccessFile tempraf = new RandomAccessFile(tempFile, "rws");
		for (int i = 0; i < THREAD_AMOUNT; i++)
		{
			tempraf.writeInt(0);
		}
		tempraf.close();

		// 5、启动3条线程分段下载
		for (int i = 0; i < THREAD_AMOUNT; i++)
		{
			new DownloadThread(i).start();
		}

		begin = System.currentTimeMillis();
		timer = new Timer();
		task = new TimerTask()
		{
			@Override
			public void run()
			{
				// 通过Handler发送下载百分比
				Message msg =new Message();
				msg.what = DOWNLOAD_PROSS;
				// The long multiply avoids int overflow: 30,000,000 bytes times 100 is
				// 3,000,000,000, past Integer.MAX_VALUE. Halfway through a 3,000,000-byte file
				// this sends 50.
				int pross = (int) (totalFinish * 100L / totalLen);
				msg.obj =  pross;
				handler.sendMessage(msg);
								
			}
		};

		timer.schedule(task, 1000, 1000); // 每1秒刷新一次

		return dataFile;
	}
	
	
	private class DownloadThread extends Thread
	{
		private int id;
		public DownloadThread(int id)
		{
			this.id = id;
		}

		@Override
		public void run()
		{
			try
			{
				// 读取已经下载的大小
				RandomAccessFile tempRaf = new RandomAccessFile(tempFile, "rws");
				tempRaf.seek(id * 4);
				int threadFinish = tempRaf.readInt(); // 该线程已经下载的大小
				// Locks the outer downloader, the same monitor that synchronized pause uses.
				synchronized (NewAPKDownloader.this)
				{
					totalFinish += threadFinish; // 存放总的已经下载的大小
				}

				// threadLen is rounded up, so totalLen 10 gives threadLen 4 and ranges 0-3, 4-7
				// and 8-11; under HTTP range rules, a last end past the final byte is cut to the
				// resource end.
				int start = id * threadLen + threadFinish;// 开始位置
				int end = id * threadLen + threadLen - 1; // 结束位置
				System.out.println("线程" + id + ": " + start + "-" + end);

				// 分段下载
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(3000);
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);

				InputStream in = conn.getInputStream();
				// 在服务器资源中定位
				RandomAccessFile dataRaf = new RandomAccessFile(dataFile, "rws");
				dataRaf.seek(start);

				byte[] buffer = new byte[1024 * 100];
				int len = -1;
				while ((len = in.read(buffer)) != -1)
				{
					// The flag is checked after each read, so a chunk read once pause is set is
					// neither written nor counted, and the record stays equal to the bytes on
					// disk.
					if (isPause)
					{
						dataRaf.close();
						tempRaf.close();
						in.close();
						return;
					}

					dataRaf.write(buffer, 0, len);

					threadFinish += len;

					// Rewrites this thread's count after every chunk, so the record always matches
					// the data written so far.
					tempRaf.seek(id * 4); // 移动指针到记录位置
 					tempRaf.writeInt(threadFinish);

					synchronized (NewAPKDownloader.this)
					{
						totalFinish += len;
					}
					
					
					try
					{
						// Each chunk is followed by a 20 ms wait.
						Thread.sleep(20);
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				// 收尾
				dataRaf.close();
				tempRaf.close();
				in.close();
				System.out.println("线程" + id + "下载完毕");

				// 删除临时文件只有一个线程能成功, 下载完成只通知一次
				if (totalFinish == totalLen && tempFile.delete())
				{
				
					// Only the thread that both sees the full total and deletes the temp file gets
					// here, so success is posted once.
					Message msg = new Message();
					msg.what = DOWNLOAD_SUCCESS;
					msg.obj = dataFile;
					handler.sendMessage(msg);
					System.out.println("下载完成, 耗时: "
							+ (System.currentTimeMillis() - begin));

					// Stops the progress timer, since no further progress remains to report.
					if (timer != null)
					{
						timer.cancel();
						timer = null;
					}
					if(task!=null)
					{
						task = null;
					}

					
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				pause(); // 这一段下载失败, 整个文件不会完成: 停止其他线程和进度计时器
			}
		}
	}
}
