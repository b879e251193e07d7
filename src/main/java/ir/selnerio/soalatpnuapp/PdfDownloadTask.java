/*
 * Downloads a course PDF into app-private storage, copies it into a SoalatPNU folder on external
 * storage, and deletes the private copy. It reports the result by toast, list refresh and
 * notification. resolveOutputPath stores both paths in the inherited downloadUrl and filePath
 * fields, and onDownloadMessage reads them back.
 */
package ir.selnerio.soalatpnuapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import ir.selnerio.soalatpnuapp.utils.DownloadTask;

public class PdfDownloadTask extends DownloadTask {
	
	public PdfDownloadTask(Context context,  ProgressBar progressBar, int courseId) {
		
		super(context, progressBar, courseId,true);
		// Registers under the course id string, replacing any earlier PDF task for that course.
		AppConfig.pdfTasks.put(courseId+"", this);
		Answers.getInstance().logCustom(new CustomEvent("DownloadEvent").putCustomAttribute("DownloadType", "PDF"));
	}
	
	@Override
	protected String resolveOutputPath(String... values) {
		File folder = new File(Environment.getExternalStorageDirectory(), "SoalatPNU");
		folder.mkdirs();
		String filename = values[2] + ".pdf";
		// For values[2] "42", filePath is SoalatPNU/42.pdf on external storage. The returned
		// download target is pdfs//42.pdf in the files directory, and the doubled slash resolves
		// as a single one.
		filePath = folder + "/"  + filename ;
		String pdfFolderPath = context.getFilesDir() + "/pdfs/";
		File f = new File(pdfFolderPath);
		f.mkdirs();
		downloadUrl = pdfFolderPath + "/" + filename;
		return downloadUrl;
	}
	@Override
	protected void onDownloadMessage(String result) {
		
		try{
			File src = new File(downloadUrl);
			File dst = new File(filePath);
			
			 FileChannel source = new FileInputStream(src).getChannel();
		      FileChannel destination = new FileOutputStream(dst).getChannel();
		       // A single channel transfer copies the private file to the external location before
		       // the source is deleted.
		       source.transferTo(0, source.size(), destination);
		       if (source != null) {
		          source.close();
		       }
		       if (destination != null) {
		           destination.close();
		        }
		       // The private copy is deleted only after the copy step, so an exception earlier
		       // leaves it in place.
		       src.delete();
		
		
			if (listView != null
					&& (ArrayAdapter<String>) listView.getAdapter() != null) {
				
				((ArrayAdapter<String>) listView.getAdapter())
						.notifyDataSetChanged();
			}
		
		Toast.makeText(context, "سوالات پی\u200cان\u200cیو:\n" + "فایل با موفقیت دانلود و در گوشی شما ذخیره شد",
				Toast.LENGTH_LONG).show();
		
		notificationBuilder.setContentText("فایل با موفقیت دریافت شد.");
		notificationBuilder.setProgress(0, 0, false);
		Intent intent =new Intent(context,MainActivity.class);
		intent.putExtra("target", "archive");
		intent.putExtra("archive_course_id", notificationId);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT); // one per course
		notificationBuilder.setContentIntent(pendingIntent);
		notificationManager.notify(notificationId,notificationBuilder.build());
		
	}catch(Exception e){
		e.printStackTrace();
		
		// The failure toast appends result, so whatever text the download passed in is shown to
		// the user.
		Toast.makeText(context, "سوالات پی\u200cان\u200cیو:\n" + "خطا در دریافت فایل. لطفا مجددا امتحان کنید.\n"+result,
				Toast.LENGTH_LONG).show();
		notificationBuilder.setContentText("خطا در فایل دریافتی.");
		notificationBuilder.setProgress(0, 0, false);
		notificationManager.notify(notificationId,notificationBuilder.build());
		
	}
		
	}

}
