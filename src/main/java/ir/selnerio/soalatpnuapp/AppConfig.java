/*
 * Holds mutable, process-wide static state that other classes read and write directly. This covers
 * the active cache database, network timeouts, the user token, the selected course, store and
 * billing handles, and the registries of running download tasks. Nothing here is synchronized, so
 * callers must coordinate access themselves.
 */
package ir.selnerio.soalatpnuapp;

import android.content.ServiceConnection;
import android.view.View;

import java.util.HashMap;

import ir.selnerio.soalatpnuapp.billing.BillingHelper;

public class AppConfig {
	public static enum StoreType{
		cafebazaar,googleplay, golestanapp, myket
	}
	public static String downloadFolder;
	public static CacheDatabase activeDatabase;
	public static int connectTimeout = 30;
	public static int readTimeout = 30;
	public static int currentProgress = 0;
	public static String userToken;
	/**
	 * Both task maps are keyed by the course id as a decimal string, and each task constructor
	 * registers itself. A newer task for the same course replaces the older entry.
	 */
	public static HashMap<String, ArchiveDownloadTask> archiveTasks = new HashMap<String, ArchiveDownloadTask>();
	public static HashMap<String, PdfDownloadTask> pdfTasks = new HashMap<String, PdfDownloadTask>();
	public static String serverHost = "192.168.1.14";

	
	public static Boolean isDebugMode = false;

	public static String selectedCourseName = null;
	public static String selectedCourseTitle = null;
	public static int selectedCourseId = 0;
	public static com.a.a.a.a primaryStore;
	public static final int[] supportedVersions = { 1,24 };
	public static ServiceConnection serviceConnection;
	public static View progressView;
	public static BillingHelper currentStore;
		
}
