/*
 * Reports an error raised elsewhere in the process, then ends the process. init and start load a
 * Data record from an environment variable keyed by getClassName(). start also runs a poller
 * thread that checks once a second until that variable appears or forceNotify is called.
 * reportError asks the registered Callback (mail, web or app) for an Intent and writes the report
 * to a file and logcat. Depending on ErrUtil's app status and options, it then shows a
 * notification, a chooser or a toast, and finally kills the process, exits or throws. Notification
 * flags, texts, ids and channel name come from lazily defaulted settings that environment
 * variables can override.
 */
package util001.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.system.Os;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class ErrReport
{
	/**
	 * Bits combined in flagsSetting and tested with isSetFlags; the default set is FLAG_OVERWRITE
	 * | FLAG_BIGTEXT | FLAG_HEADSUP, which is 1 | 4 | 8 = 13.
	 */
	public static final int FLAG_OVERWRITE=1;
	public static final int FLAG_GROUP=2;
	public static final int FLAG_BIGTEXT=4;
	public static final int FLAG_HEADSUP=8;
	public static final int FLAG_NO_CLEAR=16;
	public static final int FLAG_LOGCAT=33554432;
	public static final int FLAG_NO_NOTIFICATION=65536;
	public static final int FLAG_NO_START_HOME=131072;

	public static final int FLAG_DUMP_PUBLIDDIR=16777216;

	/**
	 * reportError puts the platform alert icon back if this has been set to 0.
	 */
	public static int smallIconId = android.R.drawable.ic_dialog_alert;
	/**
	 * Copied onto the visibility field of every notification reportError builds, summary included.
	 */
	public static int visibility = -1;
	/**
	 * Built once by setupErrorReportChannel from the class name and importance, then kept, so a
	 * later change to FLAG_HEADSUP doesn't change the channel id.
	 */
	public static String CHANNEL_ID = null;
	
	/**
	 * Bits of logFileMode; writeNotificationData writes one copy for each bit set, so mode 3
	 * writes to both places.
	 */
	public static final int FILEMODE_SDCARD=1;
	public static final int FILEMODE_PUBLICDIR=2;
	
	private static boolean initialized = false;
	private static boolean started = false;
	/**
	 * Volatile because forceNotify writes these on the caller's thread while the poller thread
	 * reads them in loadData.
	 */
	private static volatile boolean forced = false;
	private static volatile int forcedErrorCode;
	private static boolean logcatEnabled = false;
	/**
	 * Parsed as hex from entry 0x100 of the error data. Bit 0x1, 0x2 or 0x4 picks the mail, web or
	 * app callback; 0x100 and 0x200 pick the file locations; 0x10000 turns on logcat.
	 */
	private static int errorFlags = 0;
	private static String logFileName = null;
	private static int logFileMode = 0;
	private static String logTag = null;
	/**
	 * Set when reportError takes the direct chooser path or falls back from a disabled toast. With
	 * useOldFinMethodsPartly == 1, the finishing step then throws instead of going home.
	 */
	private static boolean directNotifUsed = false;
	private static Context context = null;
	private static Callback callback;
	public static String className = null;
	private static FlagsSetting flagsSetting;
	private static TitleSetting titleSetting;
	private static TextSetting textSetting;
	private static BigTextSetting bigTextSetting;
	private static NotificationIdSetting notificationIdSetting;
	private static SummaryIdSetting summaryIdSetting;
	private static ChannelNameSetting channelNameSetting;

	/**
	 * One error report; time is in seconds since the epoch, and errors holds errorCount strings.
	 */
	public static class Data
	{
		int errorCode;
		long time;
		String packageName;
		String manufacturer;
		String model;
		String version;
		int errorCount;
		String[] errors;
	}
	
	/**
	 * loadData installs a callback from environment settings only while none is registered, so one
	 * set here takes precedence.
	 */
	public static void registerCallback(Callback callback) {
		
		ErrReport.callback = callback; 
	}

	public static void cancelCallback() {
		callback = null; 
	}

	public static void setApplicationContext(Context context) {
		ErrReport.context = context; 
	}
	
	public static Context getApplicationContext() {
		return ErrReport.context; 
	}
	
	/**
	 * All flag methods read flagsSetting, which init creates only when ErrUtil.isErrorReportInit
	 * passes; until then the field is null.
	 */
	public static int getFlags() {
		return flagsSetting.getValue();
	}
	
	/**
	 * True only when every bit of flags is set: with the default 13, isSetFlags(FLAG_OVERWRITE |
	 * FLAG_GROUP) gives 13 & 3 = 1, not 3, so false. isSetFlags(0) is always true.
	 */
	public static boolean isSetFlags(int flags) {
		int self_flags = flagsSetting.getValue();
		return (self_flags & flags) == flags;
	}

	/**
	 * ORs into the current value, which may still be the default; storing it ends the use of the
	 * default, so 13 | FLAG_NO_CLEAR stores 29.
	 */
	public static int setFlags(int setting) {
		int self_flags = flagsSetting.getValue();
		self_flags |= setting;
		flagsSetting.setValue(self_flags);
		return self_flags;
	}

	/**
	 * Clears bits from the current or default value, e.g. 13 & ~FLAG_HEADSUP stores 5.
	 */
	public static int unsetFlags(int setting) {
		int self_flags = flagsSetting.getValue();
		self_flags &= ~setting;
		flagsSetting.setValue(self_flags);
		return self_flags;
	}

	/**
	 * Stores 0 as an explicit value, so getFlags returns 0 afterwards rather than the default 13.
	 */
	public static int resetFlags() {
		int self_flags = 0;
		flagsSetting.setValue(self_flags);
		return self_flags;
	}
	
	/**
	 * Returns null without a context or below O, where no channel object exists. Importance stays
	 * 0 below N_MR1 and is otherwise IMPORTANCE_DEFAULT, or IMPORTANCE_HIGH under FLAG_HEADSUP.
	 * With the default flags the id becomes the class name plus ".CHANNEL_ID.IMPORTANCE_4".
	 */
	public static NotificationChannel setupErrorReportChannel() {
		Context context = getApplicationContext();
		if (context == null) return null;

		boolean headSupNotification = isSetFlags(FLAG_HEADSUP);

		int importance = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			
			importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
			if (headSupNotification) {
				importance = android.app.NotificationManager.IMPORTANCE_HIGH;
			}
		}

		if (CHANNEL_ID == null) {
			CHANNEL_ID = getClassName() + ".CHANNEL_ID.IMPORTANCE_" + importance;
		}
		
		NotificationChannel channel = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String channelName = channelNameSetting.getValue();
				
			channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
		
		return channel;
	}

	/**
	 * Each setup method replaces any registered callback; the Mail, Web and App constructors throw
	 * IllegalArgumentException on a null address, url or uri.
	 */
	public static void setupMailNotification(Uri uri, String subject) {
		registerCallback(new Mail(uri, subject));
	}

	public static void setupMailNotification(String address, String subject) {
		registerCallback(new Mail(address, subject));
	}

	public static void setupWebNotification(Uri uri) {
		registerCallback(new Web(uri));
	}

	public static void setupWebNotification(String url) {
		registerCallback(new Web(url));
	}

	public static void setupAppNotification(String package_name, String activity) {
		registerCallback(new App(package_name, activity));
	}

	/**
	 * Only stores the settings; the write itself happens in writeNotificationData while
	 * reportError runs.
	 */
	public static void setupFileNotification(String filename, int mode) {
		logFileName = filename;
		logFileMode = mode;
	}

	/**
	 * A null tag falls back to the package name, which needs the application context to be set.
	 */
	public static void setupLogcatNotification(String tag) {
		logcatEnabled = true;
		logTag = tag == null ? getApplicationContext().getPackageName() : tag;
	}
	
	/**
	 * Never returns normally: every path ends in a kill signal, System.exit or a thrown
	 * RuntimeException. The intent from the callback decides whether a notification is attempted;
	 * file and logcat output happen either way.
	 */
	private static void reportError(Data data) {

		Intent intent = null;
		try {
			// A failing callback is only printed; a null intent skips the notification steps, and
			// the file and logcat output still run before process termination.
			if (callback != null) 
			{
				intent = callback.createErrorReportIntent(data);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The do-while(false) lets each break skip the remaining notification steps and still
		// reach the finishing block below.
		do{
		
			writeNotificationData(data);
			
			logcatNotificationData(data);

			if (intent != null)
			{
				try {
	
					Context context = getApplicationContext();
					// Only in this mode does the app status steer the outcome; otherwise the
					// notification is posted straight away.
					if (ErrUtil.isNewNotification(ErrUtil.minApiNewNotif)) {
						
						// Status 0 skips all visible output; status 1 may use the chooser or a
						// toast; status 2 posts the notification only when useBackGroundNotif is
						// enabled.
						int appStatus = ErrUtil.isAppStatus(); 
						if (appStatus == 0)
						{
							break;
						}
						if (appStatus == 1) 
						{ 
							if (ErrUtil.isOptionEnable(ErrUtil.useDirectNotif)) {
								directNotifUsed = true;
								// The status is read again here, and the chooser is started only
								// if it is now neither 0 nor 2.
								appStatus = ErrUtil.isAppStatus(); 
								if (appStatus != 0 && appStatus != 2) 
								{
									Context actContext = getApplicationContext();
									if (actContext == null) break;
									// NEW_TASK is set because the stored context need not be an
									// Activity; CLEAR_TASK starts the target in a fresh task.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									Intent chooser = Intent.createChooser(intent, "ErrorNotifChooser");
									if (chooser == null) break;
									chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									
									try {
										actContext.startActivity(chooser);
									}
									catch (ActivityNotFoundException ae) {
										// nothing can show the chooser; still wait before finishing
									}
									try {
										// Keeps the process alive for two seconds after the
										// chooser launch, before the finishing block ends it; an
										// interrupt cuts the wait short.
										Thread.sleep(2000);
									}
									catch (InterruptedException ie) {
										break;
									}
									
								} 
								// Whether or not the chooser was started, this path posts no
								// notification.
								break;
							} 
							else if (!ErrUtil.isNotification())
							{
								// Reached when ErrUtil.isNotification() is false. A toast replaces
								// the notification if useToast is on; otherwise directNotifUsed is
								// marked and the notification is still tried.
								if (ErrUtil.isOptionEnable(ErrUtil.useToast)) {
									showToast();
									break;
								} else {
									directNotifUsed = true;
								}
							}
						}
						else if (appStatus == 2) 
						{
							if (!ErrUtil.isOptionEnable(ErrUtil.useBackGroundNotif)) 
							{
								break;
							}
						}
					}
					
					// By this point the file and logcat output are already written; this flag only
					// suppresses the notification.
					if (isSetFlags(FLAG_NO_NOTIFICATION))
					{
						break;
					}
	
					boolean group_mode = isSetFlags(FLAG_GROUP);
					boolean bigtext_mode = isSetFlags(FLAG_BIGTEXT);
					boolean override_mode = isSetFlags(FLAG_OVERWRITE);
					boolean headsup_mode = isSetFlags(FLAG_HEADSUP);
					boolean noclear_mode = isSetFlags(FLAG_NO_CLEAR);
					
					// Overwrite wins over group: the default 13 plus FLAG_GROUP gives 15, and
					// group_mode still ends up false.
					if (override_mode) {
						group_mode = false;
					}
					
					if ( smallIconId == 0 )
					{
						smallIconId = android.R.drawable.ic_dialog_alert;
					}
					
					// Creates or refreshes the channel and fills CHANNEL_ID before either Builder
					// needs it.
					setupErrorReportChannel();

					
					String group_key = getClassName() + ".GROUP_KEY";
					
					// The group summary is posted only from N on, under summaryIdSetting's id,
					// with the same group key as the report notification below.
					if (group_mode) {
						int sdk_int = Build.VERSION.SDK_INT;
						if (sdk_int >= Build.VERSION_CODES.N) {
							
							Notification.Builder notification;
							if (sdk_int >= Build.VERSION_CODES.O) {
								notification = new Notification.Builder(context,CHANNEL_ID);
							}
							else {
								notification = new Notification.Builder(context);
							}
							notification.setSmallIcon(smallIconId);
							notification.setAutoCancel(true);
							String title = titleSetting.getValue();
							if (title != null) notification.setContentTitle(title);
							notification.setGroupSummary(true);
							notification.setGroup(group_key);
							
							Notification notify = notification.build();
							notify.visibility = visibility;
							if (noclear_mode) {
								notify.flags |= Notification.FLAG_NO_CLEAR;
							}

							int id = summaryIdSetting.getValue();
							NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
							manager.notify(id, notify);
						}
					}
					
					Notification.Builder builder;

					int sdk_int = Build.VERSION.SDK_INT;
					if (sdk_int >= Build.VERSION_CODES.O) {
						builder = new Notification.Builder(context,CHANNEL_ID);
					}
					else {
						builder = new Notification.Builder(context);
					}
					
					builder.setSmallIcon(smallIconId);
					builder.setAutoCancel(true);
					String title = titleSetting.getValue();
					if (title != null) builder.setContentTitle(title);
					String text = textSetting.getValue();
					if (text != null) builder.setContentText(text);
					PendingIntent pendingIntent;
					// From S on a PendingIntent must declare mutability, so FLAG_IMMUTABLE is
					// added. With request code 0 and FLAG_UPDATE_CURRENT, a matching earlier
					// PendingIntent gets the new extras.
					if (sdk_int >= Build.VERSION_CODES.S) {
						pendingIntent = PendingIntent.getActivity(context, 0, 
								intent, 
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					} 
					else {
						pendingIntent = PendingIntent.getActivity(context, 0, 
								intent, 
								PendingIntent.FLAG_UPDATE_CURRENT);
					}
					if (pendingIntent != null) builder.setContentIntent(pendingIntent);

					if (bigtext_mode) {
	
						String bigText = bigTextSetting.getValue();
						// A null big text falls back to the content text.
						if (bigText == null) bigText = textSetting.getValue();
						Notification.BigTextStyle big = new Notification.BigTextStyle();
						if (title != null) big.setBigContentTitle(title);
						big.bigText(bigText);
						builder.setStyle(big);
					}
					
					// The group key is set even outside group mode, so a summary posted by an
					// earlier report can still collect this one.
					builder.setGroup(group_key);
	
					builder.setShowWhen(true);
					builder.setWhen(System.currentTimeMillis());
					
					// Below O, heads-up display depends on priority and vibration; from O the
					// channel importance set in setupErrorReportChannel does this.
					if (headsup_mode && sdk_int < Build.VERSION_CODES.O) {
						builder.setPriority(Notification.PRIORITY_HIGH);
						builder.setDefaults(Notification.DEFAULT_VIBRATE);
					}
					
					Notification notify = builder.build();
					notify.visibility = visibility;
					if (noclear_mode) {
						notify.flags |= Notification.FLAG_NO_CLEAR;
					}

					
					int id;
					if (override_mode) {
						id = notificationIdSetting.getValue();
					} else {
						// Without overwrite, each report gets its own random id: a hash of 9 gives
						// (9 + 1) >> 1 = 5, and a hash of -3 gives -1.
						id = (UUID.randomUUID().hashCode() + 1) >> 1;
					}
					NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
					manager.notify(id, notify);
					
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		} while (false);
					
		// Status 0 here, or this mode being off, leaves the process to the API-based ending below.
		do {
			if (ErrUtil.isNewFinishMethods(ErrUtil.minApiNewFinMethods)) 
			{
				int appStatus = ErrUtil.isAppStatus(); 
				if (appStatus == 0) 
				{ 
					break;
				}
				else if (appStatus == 1) 
				{ 
					// useOldFinMethodsPartly: 0 goes home and kills; 1 does the same unless
					// directNotifUsed, which throws; 2 throws; any other value falls through to
					// the ending below.
					int useOpt = ErrUtil.useOldFinMethodsPartly;
		
					if (useOpt != 0) {
						if (useOpt != 1) {
							if (useOpt == 2) {
								throw new RuntimeException();
							}
							break;
						}
						if (directNotifUsed == true) {
							throw new RuntimeException();
						}
					}

					Intent homeIntent = new Intent();
					homeIntent.setAction( Intent.ACTION_MAIN );
					homeIntent.addCategory( Intent.CATEGORY_HOME );
					homeIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
					Context context = getApplicationContext();
					context.startActivity( homeIntent );
					
					// Sends SIGKILL to this process, so nothing after it runs once the signal is
					// delivered.
					Process.sendSignal( Process.myPid(), Process.SIGNAL_KILL );
				}
				else if (appStatus == 2) 
				{
					Process.sendSignal( Process.myPid(), Process.SIGNAL_KILL );
				}
			}
		} while (false);
		
		// From API 29 the process throws if start never completed, for instance when init finds
		// data during start; otherwise it kills itself. Below 29 it goes home unless
		// FLAG_NO_START_HOME is set, then exits with status 0.
		if (Build.VERSION.SDK_INT >= 29) 
		{
			if (started == false ) {
				throw new RuntimeException();
			} else {
				Process.sendSignal( Process.myPid(), Process.SIGNAL_KILL );
			}
		} 
		else 
		{
			if (isSetFlags(FLAG_NO_START_HOME) != true) {
				Intent homeIntent = new Intent();
				homeIntent.setAction( Intent.ACTION_MAIN );
				homeIntent.addCategory( Intent.CATEGORY_HOME );
				homeIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				Context context = getApplicationContext();
				context.startActivity( homeIntent );
			}
			
			System.exit( 0 );
		}
		
		// Reached only if the kill signal has not yet ended the process.
		System.exit( 1 );
	}

	
							
	/**
	 * Returns true when it has already run or no error data is pending. Returns false when
	 * ErrUtil.isErrorReportInit fails; in that case the settings are never created and start
	 * doesn't poll. Data found now is reported at once, which ends the process.
	 */
	public static boolean init(Context context)
	{
		if (initialized == true) { return true; }

		initialized = true;
		
		if (context == null) {
			throw new IllegalArgumentException();
		}
		
		setApplicationContext(context);
		
		// Options are read before the settings objects exist, so ErrUtil.setOption must not depend
		// on them.
		ErrUtil.setOption();

		if (ErrUtil.isErrorReportInit(ErrUtil.minApiNotif)) {
			
			flagsSetting = new FlagsSetting();
			titleSetting = new TitleSetting();
			textSetting = new TextSetting();
			bigTextSetting = new BigTextSetting();
			notificationIdSetting = new NotificationIdSetting();
			summaryIdSetting = new SummaryIdSetting();
			channelNameSetting = new ChannelNameSetting();
			
			Data data = loadData();
			if (data != null) {
				
				reportError(data);
				return false;
				
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Polling starts only after init succeeds. The pid is stored in the environment under
	 * <className>.START; a failure there is printed and doesn't stop startup.
	 */
	public static boolean start(Context context)
	{
		if (started) {
			return true;
		}
		
		if (init(context) == false) {
			return false;
		}
		
		Runnable task = new ErrorDataPoller();
		Thread thread = new Thread(task);
		thread.start();
		
		try
		{
			Os.setenv(getClassName() + ".START", String.valueOf( Process.myPid() ), true);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		started = true;

		return true;
	}

	/**
	 * Checks loadData once a second until data appears, then calls reportError on this thread. An
	 * interrupt restarts the loop without sleeping.
	 */
	private static final class ErrorDataPoller implements Runnable{

		@Override
		public final void run()
		{
			Data data;
			while (true)
			{
				try
				{
					data = loadData();
					if (data != null) { 
						break; 
					}
					Thread.sleep( 1000 );
				}
				catch ( InterruptedException ie )
				{
					continue;
				}
			}
			reportError(data);
		}
	}

	/**
	 * Forced data wins over the environment variable. After any non-null result, environment
	 * overrides are applied to the settings, and the callback, file and logcat output are set up.
	 * Each call repeats these side effects; null means nothing to report.
	 */
	private static Data loadData() {

		Data data;
		
		if (forced == true) {
			int errorCode = forcedErrorCode;
			
			data = new Data();
			// In seconds, matching the time the environment data carries and what appendLogText
			// multiplies by 1000.
			data.time = System.currentTimeMillis() / 1000;
			data.errorCode = errorCode;
			// Seven entries, because appendLogText prints errors[0] to errors[6]. Later ones are
			// random hex; for example, a random value of -1 formats as ffffffff.
			data.errorCount = 7;
			data.errors = new String[data.errorCount];
			Random rnd = new Random();
			for (int i = 0; i < data.errorCount; i++)
			{
				if (i == 0) {
					data.errors[i] = "000f4240-012C9985-00000000";
				} else {
					data.errors[i] =
						String.format( "%08x", rnd.nextInt() ) + "-" +
						String.format( "%08x", rnd.nextInt() ) + "-" +
						String.format( "%08x", rnd.nextInt() );
				}
			}
			data.packageName = getApplicationContext().getPackageName();
			data.manufacturer = android.os.Build.MANUFACTURER;
			data.model = android.os.Build.MODEL;
			data.version = android.os.Build.VERSION.RELEASE;
			String version = android.os.Build.FINGERPRINT;

			return data;
		}

		// Trace: "1:3:500;3:1:7;" sets errorCode 500, leaving "3:1:7;". It then sets errorCount 7,
		// leaving "", and the loop ends.
		String data_key = getClassName() + ".ERRORDATA";
		String env = Os.getenv( data_key );
		if (env != null)
		{
			data = new Data();
			String errorCodes = null;

			// entries are "<hex id>:<length>:<value>" followed by one separator character
			while (true)
			{
				int idx = 0;

				idx = env.indexOf( ':' );
				if (idx < 0) { break; }
				String var_name = env.substring( 0,  idx );
				env = env.substring( idx + 1 );
				// The id is hex, so "10" selects 0x10 (package name); the length is decimal. A
				// malformed number or length throws out of loadData.
				int var_id = Integer.parseInt(var_name, 16);
				
				idx = env.indexOf( ':' );
				if (idx < 0) { break; }
				String val_len = env.substring( 0,  idx );
				env = env.substring( idx + 1 );
				String val_data = "";
				int len = Integer.parseInt( val_len );
				if (len < 0) { break; }
				// The length counts characters, so a value may itself contain ':'.
				val_data = env.substring( 0, len );
				env = env.substring( len + 1 );
				
				// Unknown ids are read and skipped.
				switch (var_id)
				{
				case 0x1:
					data.errorCode = Integer.parseInt( val_data );
					break;
				case 0x2:
					data.time = Integer.parseInt( val_data );
					break;
				case 0x3:
					data.errorCount = Integer.parseInt( val_data );
					break;
				case 0x4:
					errorCodes = val_data;
					break;
				case 0x10:
					data.packageName = val_data;
					break;
				case 0x11:
					data.manufacturer = val_data;
					break;
				case 0x12:
					data.model = val_data;
					break;
				case 0x13:
					data.version = val_data;
					break;
				case 0x100:
					errorFlags = Integer.parseInt( val_data, 16 );
					break;
				}
				if (env.length() == 0) { break; }
			}
			// Takes errorCount lines from entry 0x4, each ending in '\n': a count of 2 with
			// "a\nb\n" gives ["a", "b"].
			data.errors = new String[data.errorCount];
			for (int i = 0; i < data.errorCount; i++)
			{
				int idx = errorCodes.indexOf( '\n' );
				data.errors[i] = errorCodes.substring( 0, idx );
				errorCodes = errorCodes.substring( idx + 1 );
			}
		} else {
			data = null;
		}

		// A missing or empty variable keeps the current setting. Flags are read as hex and ids as
		// decimal, and a parsed 0 is ignored for both.
		if (data != null) {
			String flags_key = getClassName() + ".NOTIFICATION.FLAGS";
			env = Os.getenv( flags_key );
			if (env != null && env.length() != 0) {
				
				int flags = Integer.parseInt(env, 16);
				if (flags != 0) {
					flagsSetting.setValue(flags);
				}
			}
			
			String title_key = getClassName() + ".NOTIFICATION.TITLE";
			env = Os.getenv( title_key );
			if (env != null && env.length() != 0) {
				titleSetting.setValue(env);
			}

			String text_key = getClassName() + ".NOTIFICATION.TEXT";
			env = Os.getenv( text_key );
			if (env != null && env.length() != 0) {
				textSetting.setValue(env);
			}
			
			String bigtext_key = getClassName() + ".NOTIFICATION.BIGTEXT";
			env = Os.getenv( bigtext_key );
			if (env != null && env.length() != 0) {
				bigTextSetting.setValue(env);
			}
			
			String groupkeyid_key = getClassName() + ".NOTIFICATION.NOTIFICATIONID";
			env = Os.getenv( groupkeyid_key );
			if (env != null && env.length() != 0) {
				int id = Integer.parseInt(env);
				if (id != 0) {
					notificationIdSetting.setValue(id);
				}
			}
			
			String summary_key = getClassName() + ".NOTIFICATION.SUMMARYID";
			env = Os.getenv( summary_key );
			if (env != null && env.length() != 0) {
				int id = Integer.parseInt(env);
				if (id != 0) {
					summaryIdSetting.setValue(id);
				}
			}

			String channelname_key = getClassName() + ".NOTIFICATION.CHANNELNAME";
			env = Os.getenv( channelname_key );
			if (env != null && env.length() != 0) {
				channelNameSetting.setValue(env);
			}

			// Only the first matching bit chooses, mail before web before app: errorFlags 0x3
			// installs only Mail. A missing address or url variable makes the constructor throw.
			if (callback == null) 
			{
				if ((errorFlags & 0x1) != 0) {
					String mail_key = getClassName() + ".MAIL.ADDRESS";
					env = Os.getenv( mail_key );
					String subject_key = getClassName() + ".MAIL.SUBJECT";
					String subject = Os.getenv( subject_key );
					
					setupMailNotification( env, subject );
				} 
				else if ((errorFlags & 0x2) != 0) {
					String web_key = getClassName() + ".WEB.ADDRESS";
					env = Os.getenv( web_key );
					
					setupWebNotification(env);
				} 
				else if ((errorFlags & 0x4) != 0) {
					String pkg_key = getClassName() + ".APP.PACKAGENAME";
					String pkg_name = Os.getenv( pkg_key );
					String act_key = getClassName() + ".APP.ACTIVITY";
					String activity = Os.getenv( act_key );

					setupAppNotification(pkg_name, activity);
				}
			}
			
			// Bits 0x100 and 0x200 map to FILEMODE_SDCARD and FILEMODE_PUBLICDIR; 0x300 gives mode
			// 3.
			int logFlags = 0;
			if ((errorFlags & 0x100) != 0) {
				logFlags |= FILEMODE_SDCARD;
			} 
			if ((errorFlags & 0x200) != 0) {
				logFlags |= FILEMODE_PUBLICDIR;
			} 
			
			if (logFlags != 0) {
				String log_key = getClassName() + ".FILE.LOG_FILENAME";
				env = Os.getenv( log_key );
				setupFileNotification(env, logFlags);
			}

			if ((errorFlags & 0x10000) != 0) {
				setupLogcatNotification(null);
			}
		}

		return data;
	}


	/**
	 * Writes into the app's external Documents directory and returns false if the filename,
	 * context or directory is missing. The path goes to logcat when the 0x10000 bit is set.
	 */
	public static boolean writePublicDirLogFile(String filename, ErrReport.Data data)
	{
		boolean ret = false;
		do
		{
			if (filename == null)
			{
				break;
			}
			Context context = ErrReport.getApplicationContext();
			if (context == null)
			{
				break;
			}
			// getExternalFilesDir returns null while storage is unavailable; nothing is written.
			File baseDir = context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS );
			if (baseDir == null) break;
			String basePath = baseDir.toString();

			String file_path = basePath + File.separator + filename;
			if ((errorFlags & 0x10000) != 0) {
				android.util.Log.e(logTag, file_path);
			}

			ret = ErrReport.writeLogFile(file_path, data);

		} while (false);

		return ret;
	}

	/**
	 * Writes into the root of external storage; the file path goes to logcat when the 0x10000 bit
	 * is set.
	 */
	public static boolean writeSDCardLogFile(String filename, ErrReport.Data data)
	{
		boolean ret = false;
		do
		{
			if (filename == null)
			{
				break;
			}
			String base_path;
			{
				File filesDir = Environment.getExternalStorageDirectory();
				base_path = filesDir.getPath();
			}
			if (base_path == null) break;

			String file_path = base_path + File.separator + filename;
			if ((errorFlags & 0x10000) != 0) {
				android.util.Log.e(logTag, file_path);
			}

			ret = ErrReport.writeLogFile(file_path, data);

		} while (false);

		return ret;
	}
	
	public static boolean writeLogFile(String filepath, ErrReport.Data data)
	{
		return writeTextFile(filepath, appendLogText(data, ""));
	}

	/**
	 * False only when no filename is set or a selected write fails; a location not selected counts
	 * as success, so mode 0 with a filename returns true.
	 */
	public static boolean writeNotificationData(Data data)
	{
		boolean ret = false;
		do
		{
			if (logFileName == null) break;
			
			boolean ret_public = true;
			if ((logFileMode & FILEMODE_PUBLICDIR) != 0) {
				ret_public = writePublicDirLogFile(logFileName, data);
			}
			boolean ret_sdcard = true;
			if ((logFileMode & FILEMODE_SDCARD) != 0) {
				ret_sdcard = writeSDCardLogFile(logFileName, data);
			}

			ret = ret_public && ret_sdcard;
		} while (false);

		return ret;
	}

	/**
	 * Does nothing until setupLogcatNotification has run; logs at error level under logTag.
	 */
	public static void logcatNotificationData(Data data)
	{
		do
		{
			if (logcatEnabled == false) {
				break;
			}
			
			String text = convertLogText(data);

			android.util.Log.e(logTag, text);
			
		} while (false);
	}
	
	/**
	 * Replaces any existing file rather than appending, and encodes the text as UTF-8; any
	 * exception is printed and gives false.
	 */
	public static boolean writeTextFile(File file, String text)
	{
		boolean ret = false;
		do
		{
			try
			{
				
				FileOutputStream streamBase = new FileOutputStream(file, false);
				OutputStreamWriter streamUtf8;
				streamUtf8 = new OutputStreamWriter( streamBase, "UTF-8" );
				// Closing flushes the buffer, and a failed write still closes the stream and
				// gives false.
				try (BufferedWriter writer = new BufferedWriter( streamUtf8 )) {
					writer.write( text );
				}
	
				ret = true;
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (false);

		return ret;
	}

	public static boolean writeTextFile(String filepath, String text)
	{
		boolean ret = false;
		do
		{
			File file = new File(filepath);
			
			ret = writeTextFile(file, text);
			
		} while (false);

		return ret;
	}



	
	
	
	/**
	 * A null result, or an exception, from createErrorReportIntent makes reportError skip every
	 * notification step.
	 */
	public interface Callback {
		public Intent createErrorReportIntent(Data data);
	}
	
	/**
	 * Opens the stored uri with ACTION_VIEW, adding the report as query parameters.
	 */
	public static class Web implements Callback {
		
		/**
		 * Static: every constructor call replaces the uri and flags for all Web instances.
		 */
		public static Uri uri = null;
		public static int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

		public Web(Uri data) {
			super();
			if (data == null) {
				throw new IllegalArgumentException();
			} else {
				uri = data;
			}
		}

		public Web(String url) {
			super();
			if (url == null) {
				throw new IllegalArgumentException();
			} else {
				uri = Uri.parse(url);
			}
		}

		@Override
		public Intent createErrorReportIntent(Data data) {
			Intent ret = null;
			do {
				if (uri == null) break;
				
				ret = new Intent();
				ret.setFlags( flags );
				
				ret.setAction(Intent.ACTION_VIEW);
				
				uri = appendLogQueryParameter(data, uri);

				ret.setData(uri);

				
			} while (false);
			
			return ret;
		}
	}

	/**
	 * Builds an ACTION_SENDTO intent with the report text as EXTRA_TEXT. The String constructor
	 * uses a bare "mailto:" and puts the address in EXTRA_EMAIL; the Uri constructor leaves
	 * addresses null. A null subject becomes "ErrorReport".
	 */
	public static class Mail implements Callback {

		public Uri uri = null;
		public String[] addresses = null;
		public String subject = null;
		public int flags = 0;
		
		public Mail(Uri data, String subject_) {
			super();
			flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
			if (data == null) {
				throw new IllegalArgumentException();
			} else {
				uri = data;
			}
			if (subject_ == null) {
				subject = "ErrorReport";
			} else {
				subject = subject_;
			}
		}

		public Mail(String address, String subject_) {
			super();
			flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
			if (address == null) {
				throw new IllegalArgumentException();
			} else {
				uri = Uri.parse("mailto:");
				if (addresses == null) {
					addresses = new String[1];
				}
				addresses[0] = address;
			}
			if (subject_ == null) {
				subject = "ErrorReport";
			} else {
				subject = subject_;
			}
		}

		@Override
		public Intent createErrorReportIntent(Data data) {
			Intent ret = null;
			do {
				if (uri == null) break;
				
				ret = new Intent();
				ret.setFlags( flags );
				
				ret.setAction(Intent.ACTION_SENDTO);
				ret.setData(uri);

				String log_text = convertLogText(data);

				if (addresses != null) {
					ret.putExtra(Intent.EXTRA_EMAIL, addresses);
				}
				if (subject != null) {
					ret.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
				if (log_text != null) {
					ret.putExtra(Intent.EXTRA_TEXT, log_text);
				}
				
			} while (false);
			
			return ret;
		}
	}
	
	/**
	 * Starts an explicit component carrying the report as extras. An activity starting with '.'
	 * gets the package prefixed: ".Report" in "com.example" becomes "com.example.Report".
	 */
	public static class App implements Callback {

		public int flags = 0;
		public String package_name = null;
		public String activity = null;

		public App(String package_name, String activity) {
			super();
			flags = Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
			if (package_name == null || activity == null) {
				throw new IllegalArgumentException();
			} else {
				this.package_name = package_name;
			}
			if (activity != null) {
				if (activity.charAt(0) != '.') {
					this.activity = activity;
				} else {
					this.activity = package_name + activity;
				}
			}
		}
		
		@Override
		public Intent createErrorReportIntent(Data data) {
			Intent ret = null;
			do {
				if (package_name == null || activity == null) break;
				
				ret = new Intent();
				ret.setFlags( flags ); 
				ret.setAction(Intent.ACTION_MAIN);
				ret.setClassName(package_name, activity);
				
				ret = appendLogExtra(data, ret);

			} while (false);
			
			return ret;
		}
	}

	
	/**
	 * Requires at least seven entries in data.errors. The date uses the default time zone and
	 * locale; time 0 prints 1970/01/01 00:00:00 in UTC. The quoted '/' and ':' in the pattern are
	 * literal characters.
	 */
	public static String appendLogText(ErrReport.Data data, String prefix)
	{
		java.text.Format formatter;
		formatter = new SimpleDateFormat( "yyyy'/'MM'/'dd' 'HH':'mm':'ss" );
		String log_text = prefix
			+ "ErrorCode = " + data.errorCode + "\n"
			+ formatter.format( data.time * 1000 ) + "\n"
			+ data.packageName + "\n"
			+ data.manufacturer + "\n"
			+ data.model + "\n"
			+ data.version + "\n"
			+ data.errors[0] + "\n"
			+ data.errors[1] + "\n"
			+ data.errors[2] + "\n"
			+ data.errors[3] + "\n"
			+ data.errors[4] + "\n"
			+ data.errors[5] + "\n"
			+ data.errors[6] + "\n";

		// With addErrLog on, ErrUtil's custom text is added as one more line; null becomes an
		// empty line.
		if (ErrUtil.isOptionEnable(ErrUtil.addErrLog)) { 
			String custom_text = ErrUtil.callGetErrLogString();
			if (custom_text == null) custom_text = "";
			log_text += custom_text + "\n";
		}

		log_text += "";
		return log_text;
	}

	public static String convertLogText(ErrReport.Data data)
	{
		return appendLogText(data, "");
	}

	/**
	 * Shows nothing for status 0 or 2. A custom message of null shows nothing, and an empty one is
	 * replaced by the built-in text for the language.
	 */
	private static void showToast() 
	{
		do {
			String text = null;
			int appStatus = ErrUtil.isAppStatus(); 
			if (appStatus == 0) 
			{
				break;
			}
			else if (appStatus == 2) 
			{
				break;
			}
			Context context = ErrReport.getApplicationContext();
			if (context == null) break;
			
			// Once start has run, reportError is on the poller thread, which has no Looper; a
			// Toast needs one there.
			if(ErrReport.started) {
			    Looper.prepare();
			}
			
			if (ErrUtil.isOptionEnable(ErrUtil.useCustomToast)) 
			{
				text = ErrUtil.callGetCustomToastMessage();
			}
			else
			{
				String str = "";
				text = str;
			}
			if (text == null) break;
			
			if (text.equals( "" ) == true) {
				Locale locale = Locale.getDefault();
				if (locale == null) break;
				String valStr = locale.getLanguage();
				if (valStr == null) break;
				if (valStr.equals( "ja" )) {
					valStr = "セキュリティエラーが発生しました。\n通知を有効に設定してください。";
				} else {
					valStr = "A security error has occurred.\nPlease enable notification."; 
				}
				text = valStr;
			}
			
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		} while (false);
	}


	/**
	 * Uses error code 1.
	 */
	public static void forceNotify() { ErrReport.forceNotify(1); }
	public static void forceNotify( int errorCode )
	{
		// Takes effect at the next loadData, making the poller report a synthetic error with this
		// code. The code is written first, so a poller that sees forced sees it too.
		forcedErrorCode = errorCode;
		forced = true;
	}

	
	
	/**
	 * The time is cast to int, and errors become extras error1 to errorN: errorCount 7 gives
	 * error1 to error7.
	 */
	public static Intent appendLogExtra(ErrReport.Data data, Intent intent)
	{
		intent.putExtra( "error_code",   data.errorCode );
		intent.putExtra( "error_time",   (int)data.time );
		intent.putExtra( "package_name", data.packageName );
		intent.putExtra( "manufacturer", data.manufacturer );
		intent.putExtra( "model",        data.model );
		intent.putExtra( "version",      data.version );
		for (int i = 0; i < data.errorCount; i++)
		{
			String key = "error" + (i + 1);
			intent.putExtra( key , data.errors[i] );
		}
		return intent;
	}

	/**
	 * Uses the same keys as appendLogExtra, but keeps the time as a long string and adds "custom"
	 * when addErrLog is on.
	 */
	public static Uri.Builder appendLogQueryParameter(ErrReport.Data data, Uri.Builder builder)
	{
		builder.appendQueryParameter( "error_code",   String.valueOf( data.errorCode ));
		builder.appendQueryParameter( "error_time",   String.valueOf( data.time ));
		builder.appendQueryParameter( "package_name", data.packageName );
		builder.appendQueryParameter( "manufacturer", data.manufacturer );
		builder.appendQueryParameter( "model",        data.model );
		builder.appendQueryParameter( "version",      data.version );

		for (int i = 0; i < data.errorCount; i++)
		{
			String key = "error" + (i + 1);
			builder.appendQueryParameter( key , data.errors[i] );
		}
		if (ErrUtil.isOptionEnable(ErrUtil.addErrLog)) { 
			String custom_text = ErrUtil.callGetErrLogString();
			if (custom_text == null) custom_text = "";
			builder.appendQueryParameter( "custom" , custom_text);
		}
		return builder;
	}
	

	
	public static Uri appendLogQueryParameter(ErrReport.Data data, Uri uri)
	{
		Uri.Builder builder = uri.buildUpon();
		builder = appendLogQueryParameter(data, builder);
		
		return builder.build();
	}
	

	
	
	/**
	 * Default 13, the sum of FLAG_OVERWRITE (1), FLAG_BIGTEXT (4) and FLAG_HEADSUP (8).
	 */
	private static final class FlagsSetting extends IntSetting {

		@Override
		public final int computeDefault(boolean[] isDefault) {
			int value = 0;
			
			value |= FLAG_OVERWRITE;
			value |= FLAG_BIGTEXT;
			value |= FLAG_HEADSUP;

			isDefault[0] = true;
			return value;
		}
	}

	private static final class TitleSetting extends StringSetting {

		@Override
		public final String computeDefault(boolean[] isDefault) {
			String value = null;

			isDefault[0] = true;
			value = "ErrorReport";
			
			isDefault[0] = true;
			return value;
		}
	}

	/**
	 * Recomputed on every getValue until a value is set, so it follows the current default locale.
	 */
	private static final class TextSetting extends StringSetting {

		@Override
		public final String computeDefault(boolean[] isDefault) {
			String value = null;

			do {
				String str = "";
				Locale locale = Locale.getDefault();
				str = locale.getLanguage();
				if (str.equals( "ja" )) {
					str = 
						"アプリを停止しました。" +
						"タップしてエラーレポートを表示します。";
				} else {
					str = 
							"Application has stopped. "+
							"Tap to view error report.";
				} 
				value = str;
			} while (false);

			isDefault[0] = true;
			return value;
		}
	}

	/**
	 * Defaults to null, which reportError replaces with the content text.
	 */
	private static final class BigTextSetting extends StringSetting {

		@Override
		public final String computeDefault(boolean[] isDefault) {
			String value = null;

			return value;
		}
	}

	/**
	 * Same default as SummaryIdSetting. The two ids are never posted together, because overwrite
	 * mode, the only mode using this id, turns group mode off.
	 */
	private static final class NotificationIdSetting extends IntSetting {

		@Override
		public final int computeDefault(boolean[] isDefault) {
			int value = 1282369358;
			
			isDefault[0] = true;
			return value;
		}
	}

	private static final class SummaryIdSetting extends IntSetting {

		@Override
		public final int computeDefault(boolean[] isDefault) {
			int value = 1282369358;
			
			isDefault[0] = true;
			return value;
		}
	}
	
	private static final class ChannelNameSetting extends StringSetting {

		@Override
		public final String computeDefault(boolean[] isDefault) {
			String value = null;

			isDefault[0] = true;
			value = "ErrorReport";
			
			isDefault[0] = true;
			return value;
		}
	}

	
	/**
	 * A set value is returned as is; otherwise computeDefault runs on every call. getValue passes
	 * a holder that subclasses fill but never reads it back.
	 */
	private static abstract class IntSetting
	{
		private int value = 0;

		private boolean valueSet = false;

		protected IntSetting()
		{
		}

		protected abstract int computeDefault(boolean[] isDefaultHolder);

		public final int getValue()
		{
			boolean []isDefault = new boolean[1];
			isDefault[0] = valueSet;
			int value = valueSet ? this.value : 0;
			return valueSet ? value : computeDefault(isDefault);
		}

		public final void setValue(int value)
		{
			valueSet = true;
			this.value = value;
		}
	}


	/**
	 * setValue(null) counts as set, so getValue then returns null instead of the default.
	 */
	private abstract static class StringSetting
	{
		private String value = null;

		private boolean valueSet = false;

		protected StringSetting()
		{
		}

		protected abstract String computeDefault(boolean[] isDefaultHolder);

		public final String getValue()
		{
			boolean []isDefault = new boolean[1];
			isDefault[0] = valueSet;
			String value = valueSet ? this.value : null;
			return valueSet ? value : computeDefault(isDefault);
		}

		public final void setValue(String value)
		{
			valueSet = true;
			this.value = value;
		}
	}


	
	/**
	 * Every environment key and the channel id begin with this name. Since the field is public,
	 * changing it before first use changes all of them.
	 */
	public static String getClassName() {
		if (className == null) {
			className = "util001.notification.ErrReport";
		}
		return className;
	}
	

	

}
