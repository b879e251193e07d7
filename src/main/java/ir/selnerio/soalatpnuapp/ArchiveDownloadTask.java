/*
 * Downloads a course archive as a zip into app-private storage, unpacks it into a courses folder,
 * deletes the zip, and reports the outcome through a toast, the list adapter and the task's
 * notification. The base DownloadTask does the transfer: it asks resolveOutputPath where to write,
 * and onDownloadMessage treats its result argument as the path of the downloaded zip.
 */
package ir.selnerio.soalatpnuapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ir.selnerio.soalatpnuapp.utils.DownloadTask;

public class ArchiveDownloadTask extends DownloadTask {
	
	public ArchiveDownloadTask(Context context, ProgressBar progressBar, int courseId) {
		super(context, progressBar, courseId,false);
		// Registering under the course id lets other code find the running task for a course. A
		// second task for the same course overwrites this entry.
		AppConfig.archiveTasks.put(courseId+"", this);
		Answers.getInstance().logCustom(new CustomEvent("DownloadEvent").putCustomAttribute("DownloadType", "Mobile"));
	}
	
	@Override
	protected String resolveOutputPath(String... values) {
		// The path is also kept in the inherited filePath field. For values[2] "42", the zip goes
		// to 42.zip directly under the app's files directory.
		filePath = context.getFilesDir()+ "/"  +values[2] + ".zip";
		return filePath;
	}
	
	@Override
	protected void onDownloadMessage(String result) {
		
		// The notification switches to an indeterminate bar while extraction runs, because no byte
		// progress is reported for this phase.
		notificationBuilder.setContentText("در حال آماده\u200cسازی...");
		notificationBuilder.setProgress(0, 0, true);
		notificationManager.notify(notificationId,notificationBuilder.build());
		
		try {
			
			String outputFolder = context.getFilesDir() + "/courses/";
			File outputFolderFile = new File(outputFolder);
			outputFolderFile.mkdirs();
			FileInputStream in = new FileInputStream(result);
            ZipInputStream zipStream = new ZipInputStream(in);
            ZipEntry entry = null;
            byte[] buffer = new byte[1024];
            int count;
            // The canonical form resolves ".." parts and links, so each entry's real location can
            // be compared against the real output folder.
            String canonicalOutputFolder = outputFolderFile.getCanonicalPath();

            while ((entry = zipStream.getNextEntry()) != null) {
                String s = outputFolder + entry.getName();
                // Both slash styles in entry names are mapped to the platform separator, so either
                // one produces real subfolders.
                s = s.replace('/', File.separatorChar);
                s = s.replace('\\', File.separatorChar);
                System.out.println("entryname "+s);
                File f = new File(s);
                String canonicalEntryPath = f.getCanonicalPath();
                // An entry such as "../x" resolves outside courses/ and aborts the whole
                // extraction through the catch below. Files written before that entry stay in
                // place.
                if (!canonicalEntryPath.equals(canonicalOutputFolder)
                        && !canonicalEntryPath.startsWith(canonicalOutputFolder + File.separator)) {
                    zipStream.close();
                    throw new IOException("Zip entry outside of output folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // A folder left from an earlier entry or download is used as it is.
                    if (!f.isDirectory() && !f.mkdirs()) {
                        // If a folder cannot be created, the loop ends and the remaining entries
                        // are skipped, but the steps after the loop still run.
                        break;
                    }
                } else {
                    // The prefix before the last separator is the entry's parent folder; it always
                    // exists because outputFolder itself contains separators. Creating it covers
                    // archives that list files without their folder entries.
                    String path = s.substring(0, s.lastIndexOf(File.separatorChar));
                    File f1 = new File(path);
                    f1.mkdirs();

                    FileOutputStream out = new FileOutputStream(s);
                    // read returns -1 at the end of the current entry, so this loop copies one
                    // entry, not the whole stream.
                    while ((count = zipStream.read(buffer, 0, buffer.length)) > -1){
                        out.write(buffer, 0, count);
                    }
                    out.close();
                    zipStream.closeEntry();
                }
            }
            zipStream.close();
			// The zip is deleted only after all entries are handled, so an exception leaves it on
			// disk.
			File f = new File(result);
            f.delete();
            Toast.makeText(context, "سوالات پی\u200cان\u200cیو:\n" + "فایل با موفقیت دریافت شد.",
					Toast.LENGTH_SHORT).show();
            String courseName = result.substring(result.lastIndexOf('/')+1,result.length()-4);
			// Notifying the adapter lets the visible list reflect the newly extracted course.
			if (listView != null
					&& (ArrayAdapter<String>) listView.getAdapter() != null) {

				((ArrayAdapter<String>) listView.getAdapter())
						.notifyDataSetChanged();
			}
			
			notificationBuilder.setContentText("فایل با موفقیت دریافت شد.");
			notificationBuilder.setProgress(0, 0, false);
			Intent intent =new Intent(context,MainActivity.class);
			intent.putExtra("target", "archive");
			intent.putExtra("archive_course_id", notificationId);
			// notificationId as the request code keeps one PendingIntent per notification.
			// FLAG_CANCEL_CURRENT replaces an earlier one with that code, so the extras are
			// current.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT); // one per course
			notificationBuilder.setContentIntent(pendingIntent);
			notificationManager.notify(notificationId,notificationBuilder.build());
            
            
		} catch (Exception ex) {
			// Any failure, including an entry outside the folder, ends here with an error
			// notification and no toast.
			ex.printStackTrace();
			notificationBuilder.setContentText("خطا در فایل دریافتی.");
			notificationBuilder.setProgress(0, 0, false);
			notificationManager.notify(notificationId,notificationBuilder.build());
		
		}
		
	}
}
