/*
 * Binds to the portal app's IPortalService and passes shared-value and transaction-id reads and
 * writes through to it. The static portalService binder is the shared state: set on connect,
 * cleared on disconnect. Every accessor checks it, and falls back to null, false, 0 or no call
 * when it is absent or the call throws RemoteException. startBinding starts a thread running
 * BindRunnable, which posts bindService. onServiceConnected checks signatures, stores the binder
 * and runs onPortalConnected, which sets up snwComm and restores the activity. sendRequest sends
 * encrypted bytes and checks the reply on the handler, showing dialog 2 when the check fails.
 */
package net.dalrivik.snwbp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import net.dalrivik.gp.portal.service.ICallbackClient;
import net.dalrivik.gp.portal.service.IPortalService;
import net.dalrivik.gp.portal.service.IResponse;
import net.dalrivik.snwComm.snwComm;

/**
 * Portalアプリのサービスを通じて通信する実装
 *
 */
public final class PortalServiceClient extends snwPortalService {
	
	/**
	 * Static, so all instances share one binder; null means not connected, which isConnected
	 * reports and each accessor checks before calling.
	 */
	private static IPortalService portalService;
	
	static void setPortalService(IPortalService portalService) {
		PortalServiceClient.portalService = portalService;
	}

	@Override
	public final String getTransactionId() {
		try {
			if(null != portalService) {
				// The service's reply is returned as is; null comes back when disconnected or when
				// the call throws.
				return portalService.getGameTransactionId(null);
			}
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public final boolean getPortalSharedBoolean(final String key) {
		try {
			if(null != portalService) {
				// false is passed to the service as the default for a missing key, matching the
				// value returned here when disconnected.
				return portalService.getSharedBoolean(key, false);
			}
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public final int getSharedInt(final String key) {
		try {
			if(null != portalService) {
				return portalService.getSharedInt(key, 0);
			}
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}
		
		return 0;
	}

	@Override
	public final long getSharedLong(final String key) {
		try {
			if(null != portalService) {
				return portalService.getSharedLong(key, 0);
			}
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}
		
		return 0;
	}

	@Override
	public final boolean isConnected() {
		return null != portalService;
	}
	
	@Override
	public final void setTransactionId(final String transactionId) {
		try {
			if(null != portalService) {
				portalService.setGameTransactionId(transactionId);
			}
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}
	}
	
	@Override
	public final void setSharedBoolean(final String key, final boolean value) {
		try {
			if(null != portalService) {
				portalService.setSharedBoolean(key, value);
			}
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}
	}
	
	@Override
	public final void setSharedInt(final int value, final String key) {
		// Takes the value before the key, unlike the other setters, and swaps them when calling
		// the service.
		try {
			if(null != portalService) {
				portalService.setSharedInt(key, value);
			}
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}
	}

	@Override
	public final void setSharedLong(final String key, final long value) {
		try {
			if(null != portalService) {
				portalService.setSharedLong(key, value);
			}
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}
	}
	
	@Override
	public final void setSharedString(final String key, final String value) {
		try {
			if(null != portalService) {
				portalService.setSharedString(key, value);
			}
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}
	}
	
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
				throws SecurityException {
			// Refuses the binding unless the portal package's signatures compare as
			// SIGNATURE_MATCH (0) against this app's; lower codes, such as no match or an unknown
			// package, throw before the binder is stored.
			if(PortalServiceClient.this.
					activity.
	                getPackageManager().
	                checkSignatures(PortalServiceClient.this.activity.getPackageName(), "net.dalrivik.gp.portal") < PackageManager.SIGNATURE_MATCH) {
				throw new SecurityException();
			}
			
			// Clearing the flag here lets a later startBinding, after a disconnect, start a new
			// bind.
			isBinding = false;
			setPortalService(IPortalService.Stub.asInterface(service));
			PortalServiceClient.this.onPortalConnected();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the binder makes every accessor fall back to its default before the
			// framework finishes.
			setPortalService(null);
			Framework.finish();
		}
	};

	PortalServiceClient(Framework framework, snwActivity activity) {
		super(framework, activity);
	}
	
	protected final void onPortalConnected() {
		// snwComm setup, the token and the scale setting are applied only once the framework is
		// initialized; restoreActivity runs either way.
		if(Framework.instance.initialized) {
			snwComm.init(this.activity, this);
			this.applyToken();
			// The shared full_scale flag is inverted: true turns scaling off.
			Framework.setScaleable(!snwPortalService.getSharedBoolean("full_scale"));
		}
		Framework.restoreActivity();
	}
	
	public final void startBinding() {
		// When already connected, the connect steps are rerun directly; isBinding stops a second
		// bind thread while one is pending.
		if(null == portalService) {
			if(!isBinding) {
				isBinding = true;
				new Thread(new BindRunnable(this)).start();
			}
		}
		else {
			onPortalConnected();
		}
	}
	
	@Override
	protected final void bindService() {
		final Intent intent = new Intent(IPortalService.class.getName());
		intent.setPackage("net.dalrivik.gp.portal");
		// A false return means no connection callback will come, so the flag is reset to let
		// startBinding try again.
		if(!activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			isBinding = false;
		}
	}
	
	@Override
	public final void sendRequest(final byte[] cryptedParam) {
		// A null payload is not sent; dialog kind 2 is shown on the handler instead.
		if(null == cryptedParam) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					if(PortalServiceClient.this.activity instanceof snwActivity) {
						((snwActivity)PortalServiceClient.this.activity).showAppDialog(2);
					}
				}
			});
		}
		else {
			try {
				// The callback arrives through the binder, so the check and any dialog are posted
				// to the handler.
				portalService.sendAndCallback(cryptedParam, new ICallbackClient.Stub() {
					@Override
					public void returnOnSend(final IResponse result) throws RemoteException {
						PortalServiceClient.this.handler.post(new Runnable() {
							@Override
							public void run() {
								// Starts at 0, so a skipped check or a RemoteException while
								// reading the result shows no dialog; any nonzero check result
								// shows dialog 2.
								int checkReturn = 0;
								try {
									int status = result.getStatus();
									byte[] data = result.getData();
									if(!snwComm.skipResponseCheck) {
										checkReturn = snwComm.snwCommCheckResponse(status, data, true);
									}
								} catch (RemoteException re) {
								}
								if(0 != checkReturn) {
									if(PortalServiceClient.this.activity instanceof snwActivity) {
										((snwActivity)PortalServiceClient.this.activity).showAppDialog(2);
									}
								}
							}
						});
					}
				});
			} catch (RemoteException re) {
			}
		}
	}
	
	public final void unbindService() {
		// The stored binder is left as it is here.
		activity.unbindService(connection);
	}

	public final void applyToken() {
		// Copies the portal's token into snwComm; when disconnected, or when the call throws,
		// snwCommSetToken is not called.
		if(null != portalService) {
			try {
				snwComm.snwCommSetToken(portalService.getToken());
			} catch (RemoteException re) {
			}
		}
	}
}
