/*
 * Deletes user-avatar files older than two days on a background task, at most once every two
 * calendar days. startCleanIfDue compares the stored date of the last clean with today. It then
 * starts one CleanTask, which deletes old files in AppPaths.getUserHeadDir and records today's
 * date.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.os.AsyncTask;

import cn.elvetro.manga.util.BaseAsyncTask;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CacheCleaner
{
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static CacheCleaner instance = new CacheCleaner();
	private CleanTask task;
	
	public static CacheCleaner getInstance()
	{
		return instance;
	}
	
	private CacheCleaner() 
	{
		
	}
	
	public void startCleanIfDue(Context context)
	{
		//每两天清除一次缓存。
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
		String sCompareDate = SettingsPrefs.getInstance().getLastCleanUserHead(context);
		String sTodayDate  = formater.format(new Date()).toString();
		try 
		{
			Date compareDate  = formater.parse(sCompareDate);
			Date todayDate = formater.parse(sTodayDate); 
			// Both dates are parsed from "yyyy-MM-dd", so the difference counts whole days from
			// midnight. It must be at least 2 for a clean to start.
			long diff = (todayDate.getTime() - compareDate.getTime()) /3600/1000/24;
			if(diff < 2){
				return;
			}
		} 
		catch (ParseException e) 
		{
			// A stored value that cannot be parsed skips the clean.
			return;
		} 
		
		if (task != null)
		{
			// A task that is still running is left alone. A pending or finished one is cancelled
			// and replaced.
			if (task.getStatus() == AsyncTask.Status.RUNNING) 
				return;
			task.cancel(true);
		}
		task = new CleanTask(context);
		task.executeTask(new Void[0]);
		
	}
	
	public void cancelClean()
	{
		if (task != null)
		{
			task.cancel(true);
		}
	}

	
	class CleanTask extends BaseAsyncTask  
	{
		Context context = null;
		
	    public  CleanTask(Context context){
	    	this.context = context;
	    }
	    protected Void cleanCache(Void... params) 
	    {	
	    	File f = new File(AppPaths.getUserHeadDir());
	        if (f.exists())
	        {
	            File[] files = f.listFiles();
	            if (files == null || files.length == 0)
	                return null;
	            long currentDate = System.currentTimeMillis();
	            for (File file : files)
	            {
	                if (isCancelled())
	                    return null;
	                if (!file.isFile())
	                    continue;
	                
	               long compareDate = file.lastModified();
	               // Whole days by integer division, so a file 47 hours old gives 1 and is kept.
	               long diff = (currentDate - compareDate) / 3600/1000/24;
	               if (diff >= 2)
	                	file.delete();	                
	            }
	            // The date is saved only when the folder exists, has entries and the loop was not
	            // cancelled.
	            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
	            String sDate  = formater.format(new Date()).toString();
	            SettingsPrefs.getInstance().setLastCleanUserHead(context, sDate);
	        }
	        
	        return null;
	    }

	    @Override
	    protected Object doInBackground(Object[] params)
	    {
	        return cleanCache((Void[]) params);
	    }
	}
}
