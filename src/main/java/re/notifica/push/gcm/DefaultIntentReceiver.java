/*
 * Default handlers for the events the Notificare library routes to a BaseIntentReceiver subclass:
 * incoming and opened notifications, device registration results, location and geofence or beacon
 * updates, and Passbook relevance and update events. Most handlers delegate to the Notificare
 * singleton and only log the outcome of its asynchronous callbacks. onRegistrationFinished
 * registers the received device ID with the Notificare API, and onUnregistrationFinished removes
 * it. Each location update feeds region sessions, the stored location and the nearest geofences.
 * The geofence enter and exit handlers track inside state, fire triggers and start or stop beacon
 * monitoring.
 */
package re.notifica.push.gcm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.NotificarePassbookManager;
import re.notifica.action.Callback;
import re.notifica.model.NotificareAction;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareContent;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificarePendingResult;
import re.notifica.model.NotificareSystemNotification;
import re.notifica.passbook.Passbook;
import re.notifica.util.Log;

/**
 * This class demonstrates how to extend BaseIntentReceiver to respond to push notification events, to handle device
 * registration (and unregistration,) to handle location updates and to respond to geofence and beacon enter/exit
 * events.
 */
public class DefaultIntentReceiver extends BaseIntentReceiver {
	private static final String TAG = DefaultIntentReceiver.class.getSimpleName();

	/**
	 * Launches main activity with error intent, to be used in error situations.
	 * @param code data to pass to main activity under extra with key ErrorCode
	 */
	protected void launchMainActivityWithErrorIntent(int code) {
		PackageManager pm = Notificare.shared().getApplicationContext().getPackageManager();
		String packageName = Notificare.shared().getApplicationContext().getPackageName();
		Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage returns null when the app has no launcher activity; in that
		// case nothing is started.
		if(launchIntent != null) {
			launchIntent.setAction("re.notifica.intent.action.ServicesError");
			launchIntent.putExtra("re.notifica.intent.extra.ErrorCode", code);
			Notificare.shared().getApplicationContext().startActivity(launchIntent);
		}
	}

	@Override
	public void onReady() {
		// Location updates are started again only when isLocationUpdatesEnabled reports them as
		// enabled.
		Notificare.shared().enableNotifications();

		if(Notificare.shared().isLocationUpdatesEnabled()) {
			Notificare.shared().enableLocationUpdates();
		}
	}

	@Override
	public void onNotificationReceived(final String alert, final String notificationId, @Nullable final String inboxItemId, final Bundle extras) {
		Log.i(TAG, "Notification received");
		// The receive event is logged before the fetch, so it is recorded even if the fetch later
		// fails.
		Notificare.shared().getEventLogger().logReceiveNotification(notificationId);

		// asynchronous call, because device might not have full notification data available
		Notificare.shared().fetchNotification(notificationId, new NotificareCallback<NotificareNotification>() {
			@Override
			public void onSuccess(NotificareNotification notification) {
				if(notification != null) {
					// The item goes into the inbox before the push flag and alert are checked. A
					// notification with getPush false, or with an empty or null alert, still lands
					// in the inbox but gets no tray notification and no onNotificationReceived
					// call.
					addToInbox(new NotificareInboxItem(inboxItemId, notification, false));
					// Trigger push notification
					if(notification.getPush()) {
						if(alert != null && !alert.isEmpty()) {
							// check for attachments, special case is image attachments.
							if(notification.getAttachments() != null && notification.getAttachments().size() > 0) {
								try {
									// get() blocks until the first attachment is downloaded and
									// decoded as a bitmap; only that first attachment is used. If
									// loading fails, the catch below shows the same notification
									// without the image, so it is displayed either way.
									Bitmap img = Ion.with(Notificare.shared().getApplicationContext())
											.load(notification.getAttachments().get(0).getUri()).asBitmap().get();

									generateNotification(notification, inboxItemId, extras, img);
									Notificare.shared().onNotificationReceived(notification);

								} catch(ExecutionException | CancellationException | InterruptedException e) {
									generateNotification(notification, inboxItemId, extras);
									Notificare.shared().onNotificationReceived(notification);
								}
							} else {
								generateNotification(notification, inboxItemId, extras);
								Notificare.shared().onNotificationReceived(notification);
							}
						}
					}
				}
			}

			@Override
			public void onError(NotificareError t) {
				// A failed fetch is only logged; the inbox and tray are left untouched.
				Log.e(TAG, "Error fetching notification", t);

			}
		});
	}

	@Override
	public void onSystemNotificationReceived(String type, Bundle extras) {
		// Only the application-info and passbook system types trigger a refresh; any other type is
		// just logged.
		if(type.equals(NotificareSystemNotification.TYPE_APPLICATION_INFO)) {
			Log.i(TAG, "Received application info system notification");
			Notificare.shared().refresh();
		} else if(type.equals(NotificareSystemNotification.TYPE_PASSBOOK)) {
			Log.i(TAG, "Received passbook system notification");
			Notificare.shared().getPassbookManager().refresh();
		} else {
			Log.w(TAG, "Received unknown system notification, type " + type);
		}
	}

	@Override
	public void onNotificationOpened(String alert, final String notificationId, @Nullable final String inboxItemId, Bundle extras) {
		Log.i(TAG, "Notification opened");
		// This part of the code handles the event when the user has tapped the notification on his tray and opens it.

		NotificareAction action = extras.getParcelable("re.notifica.intent.extra.Action");
		// The action, notification and reply text are read from extras under re.notifica keys; any
		// of them may be missing.
		final NotificareNotification notification = extras.getParcelable("re.notifica.intent.extra.Notification");
		final CharSequence textReply = extras.getCharSequence("re.notifica.intent.extra.TextReply");

		// A callback action is run in place, without opening any UI, only if it needs no camera
		// and, when it needs the keyboard, a reply text is already present. For example, a
		// keyboard action tapped with no reply text falls through to the UI branch below.
		if(action != null && notification != null
				&& action.getType().equals(NotificareAction.ACTION_TYPE_CALLBACK)
				&& !action.getCamera() && (!action.getKeyboard() || textReply != null)) {
			// Trigger callback action
			try {
				Callback handler = new Callback(null, notification, action);
				handler.setReplyText(textReply);

				handler.handleAction(new NotificareCallback<NotificarePendingResult>() {
					@Override
					public void onSuccess(NotificarePendingResult result) {
						Log.i(TAG, "action handled successfully");
						// Success logs both the influenced-open and the open event for this
						// notification.
						Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
						Notificare.shared().getEventLogger().logOpenNotification(notificationId);

						if(inboxItemId != null) {
							// Mark item as read in Inbox
							Notificare.shared().getInboxManager().markItem(inboxItemId);
						}
					}

					@Override
					public void onError(NotificareError error) {
						Log.e(TAG, "error handling action", error);
					}
				});
			} catch (Exception e) {
				// This catch only covers building and starting the handler; failures of the
				// asynchronous action arrive in onError above.
				Log.e(TAG, "error instantiating Action Handler", e);
			}
		} else {

			// CLOSE_SYSTEM_DIALOGS collapses the notification shade, so the content opened next is
			// visible.
			Notificare.shared().getApplicationContext().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

			if(notification.getType().equals(NotificareNotification.TYPE_URL_SCHEME)) {
				// deeplinks & webpages
                List<NotificareContent> urls = notification.getContent("re.notifica.content.URL");
				if(urls.size() > 0) {

					// Only the first URL content entry is used, and its data is cast to String.
					Uri uri = Uri.parse((String) urls.get(0).getData());

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.setPackage(Notificare.shared().getApplicationContext().getPackageName());

					// Prefer an activity of this app, otherwise fall back to any app that handles the URL.
					if(intent.resolveActivity(Notificare.shared().getApplicationContext().getPackageManager()) != null) {
						Notificare.shared().getApplicationContext().startActivity(intent);
						// Only an activity inside this app counts as an influenced open.
						Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
					} else {
						// Clearing the package widens resolution to every installed app. If
						// nothing resolves even then, no activity is started, yet the open is
						// still logged below.
						intent.setPackage(null);
						if(intent.resolveActivity(Notificare.shared().getApplicationContext().getPackageManager()) != null) {
							Notificare.shared().getApplicationContext().startActivity(intent);
						}
					}

					// The open event is logged whichever activity handled the URL, including when
					// none did.
					Notificare.shared().getEventLogger().logOpenNotification(notificationId);
					onNotificationOpenRegistered(notification, false);

					if(inboxItemId != null) {
						// Mark item as read in Inbox
						Notificare.shared().getInboxManager().markItem(inboxItemId);
					}
				} else {
					// When there is no URL content, the app's default activity is launched and no
					// open event is logged on this path.
					launchDefaultActivity();
				}
			} else {
				// User has tapped the notification
				Intent intent = new Intent()
						.setAction("re.notifica.intent.action.NotificationOpened")
						.putExtras(extras)
						.putExtra("re.notifica.intent.extra.DisplayMessage", Notificare.shared().getDisplayMessage())
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.setPackage(Notificare.shared().getApplicationContext().getPackageName());

				// The intent carries the original extras plus the display message and is limited
				// to this app's package. When shouldHandleNotification returns false, it goes to
				// handleCustomOpenNotification instead.
				if(shouldHandleNotification(intent)) {
					// TYPE_NONE and unrecognised types both take the fallback branch below, which
					// launches the default activity.
					if(notification.hasKnownType() && !notification.getType().equals(NotificareNotification.TYPE_NONE)) {
						if(NotificarePassbookManager.isNotificarePassbook(notification)) {
							try {
								// The pass ID is the last path segment of the first content's URL:
								// "a/b/abc123" gives "abc123". Because split drops trailing empty
								// strings, "a/b/" gives "b". Missing content throws and is caught
								// below, which skips open logging and inbox marking.
								String url = (String) notification.getContent().get(0).getData();
								String[] split = url.split("/");
								String id = split[split.length - 1];

								Notificare.shared().getPassbookManager().open(id);

								Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
								Notificare.shared().getEventLogger().logOpenNotification(notificationId);
								onNotificationOpenRegistered(notification, true);

								if(inboxItemId != null) {
									// Mark item as read in Inbox
									Notificare.shared().getInboxManager().markItem(inboxItemId);
								}

							} catch(Exception e) {
								Log.e(TAG, "Couldn't parse Passbook ID", e);
							}

						} else {
							handleDefaultOpenNotification(intent);
						}
					} else {
						// Unsupported types still count as opened, so both events are logged and
						// the inbox item is marked as read.
						Log.w(TAG, "Notification opened that will not be handled by this SDK");
						launchDefaultActivity();

						Notificare.shared().getEventLogger().logOpenNotification(notificationId);
						Notificare.shared().getEventLogger().logOpenNotificationInfluenced(notificationId);
						onNotificationOpenRegistered(notification, false);

						if(inboxItemId != null) {
							// Mark item as read in Inbox
							Notificare.shared().getInboxManager().markItem(inboxItemId);
						}
					}
				} else {
					// Custom intent, send it.
					handleCustomOpenNotification(intent);
				}
			}
		}

		// Auto cancel notification behavior.
		if(Notificare.shared().getAutoCancel()) {
			// Auto-cancel runs after every branch, including the callback path, where the action
			// handler may still be pending.
			Notificare.shared().cancelNotification(notificationId);
		}
	}

	@Override
	public void onRelevanceNotificationOpened(Passbook passbook) {
		Log.i(TAG, "PassbookRelevance notification opened.");

		// close notification panel
		Notificare.shared().getApplicationContext().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

		// The Passbook manager shows the pass in its viewer.
		Notificare.shared().getPassbookManager().launchViewer(passbook);
	}

	@Override
	public void onRelevanceNotificationDeleted(Passbook passbook) {
		Log.i(TAG, "PassbookRelevance notification deleted");
		// The deleted relevance notification is passed to the Passbook manager.
		Notificare.shared().getPassbookManager().onNotificationDeleted(passbook);
	}

	@Override
	public void onPassbookUpdateNotificationOpened(Passbook passbook) {
		Log.i(TAG, "PassbookUpdate notification opened.");

		// close notification panel
		Notificare.shared().getApplicationContext().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));

		Notificare.shared().getPassbookManager().launchViewer(passbook);
	}

	@Override
	public void onPassbookUpdateNotificationDeleted(Passbook passbook) {
		Log.i(TAG, "PassbookUpdate notification deleted");
		// no op
	}

	@Override
	public void onRegistrationFinished(String deviceId) {
		// deviceId is the token carried by the RegistrationFinished broadcast. The outcome of
		// registerDevice is only logged, so a failed registration is not retried here.
		Log.i(TAG, "Device registered to GCM");
		// GCM just responded with the deviceId. Register it against our APIs.

		Notificare.shared().registerDevice(deviceId, new NotificareCallback<String>() {
			@Override
			public void onSuccess(String response) {
                Log.i(TAG, "Successfully registered device to Notificare");
			}

			@Override
			public void onError(NotificareError error) {
                Log.e(TAG, "Error registering device", error);
			}
		});
	}

	@Override
	public void onUnregistrationFinished() {
		Log.i(TAG, "Device unregistered from GCM");

		// This runs after the UnregistrationFinished broadcast, which follows deletion of the push
		// token; the result is only logged.
		Notificare.shared().unregisterDevice(new NotificareCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean response) {
                Log.i(TAG, "Successfully unregistered device from Notificare");
			}

			@Override
			public void onError(NotificareError error) {
                Log.e(TAG, "Error unregistering device", error);
			}
		});
	}

	@Override
    public void onActionReceived(Uri target) {
        PackageManager pm = Notificare.shared().getApplicationContext().getPackageManager();
        String packageName = Notificare.shared().getApplicationContext().getPackageName();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        // The target URI is set as the data of the app's launcher intent, so the launched main
        // activity receives it. Nothing happens if the app has no launch intent.
        if(launchIntent != null) {
        	// Add the data URI to the intent.
			launchIntent.setData(target);

            Notificare.shared().getApplicationContext().startActivity(launchIntent);
        }
    }

	@Override
	public void onLocationUpdateReceived(Location location) {
        // location received

        Log.i(TAG, "location update received, accuracy is " + location.getAccuracy());
        Log.d(TAG, "new location is " + location.getLatitude() + "," + location.getLongitude());

        // propagate location to SDK
        Notificare.shared().updateRegionSessions(location);

        // only update locations of registered devices
        if(Notificare.shared().getDeviceId() != null) {
            // Reverse geocoding is best-effort. With no geocoder, no result or an IOException, the
            // location is sent with a null country.
            String country = null;
            if(Notificare.shared().getGeocoder() != null) {
                try {
                    // A maxResults of 1 asks for at most one address, whose country code is used.
                    List<Address> addresses = Notificare.shared().getGeocoder().getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if(addresses != null && addresses.size() > 0) {
                        country = addresses.get(0).getCountryCode();
                    }
                } catch(IOException e) {
                    Log.w(TAG, "could not reverse geocode the location");
                }
            }
            Notificare.shared().updateLocation(location, country, new NotificareCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean response) {
					// Nearest geofences are fetched only when the update call reports true; false
					// just logs that no update was needed.
					if(response) {
                        Log.i(TAG, "Successfully updated location");

                        Notificare.shared().fetchNearestGeofences(location, new NotificareCallback<List<Geofence>>() {
							@Override
							public void onSuccess(List<Geofence> fences) {
                                Log.i(TAG, "Nearest geofences fetched");

								// The fetched fences are passed to refreshGeofences.
								Notificare.shared().refreshGeofences(fences);
							}

							@Override
							public void onError(NotificareError t) {
                                Log.e(TAG, "Error fetching geofences", t);
							}
						});
					} else {
                        Log.i(TAG, "No need to update location");
					}
				}

				@Override
				public void onError(NotificareError t) {
                    Log.e(TAG, "Error updating location", t);
				}
			});
        }

        // check if there are passes near this location for Passbook
		if(Notificare.shared().getPassbookManager() != null) {
			// Passes are checked for relevance on every location update, whether or not the device
			// is registered.
			Notificare.shared().getPassbookManager().updateRelevantPasses(location);
		}
    }

    @Override
    public void onRegionEnter(List<Geofence> geofences) {
        // region entered
        Log.i(TAG, "onRegionEnter called with " + geofences.size() + " fences");

		for(Geofence fence : geofences) {
			// The inside-state check means repeated enter reports for a fence the device is
			// already inside start no second session and fire no second enter trigger. Beacon
			// monitoring, however, is started on every report.
			if(!Notificare.shared().isInsideGeofence(fence)) {
				// mark this geofence as inside.
				Notificare.shared().setInsideGeofence(fence);

				// Start region session
				Notificare.shared().startRegionSession(fence);

				// trigger of type region enter for the fence.
				Notificare.shared().trigger("re.notifica.trigger.region.Enter", fence.getRequestId(), new NotificareCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {
						Log.i(TAG, "Triggered region enter");
					}

					@Override
					public void onError(NotificareError error) {
						Log.e(TAG, "Error triggering region enter", error);
					}
				});
			}

			// Start beacon monitoring for this region
			Notificare.shared().startMonitoringBeacons(fence);
		}
    }

    @Override
    public void onRegionExit(List<Geofence> geofences) {
        // region exited
        Log.i(TAG, "onRegionExit called with " + geofences.size() + " fences");

		for(Geofence fence : geofences) {
			// Mirrors onRegionEnter: only a fence currently marked inside ends its session and
			// fires the exit trigger, while beacon monitoring is stopped for every fence reported.
			if(Notificare.shared().isInsideGeofence(fence)) {
				// mark this fence as outside.
				Notificare.shared().setOutsideGeofence(fence);

				// End region session
				Notificare.shared().endRegionSession(fence);

				// trigger of type region exit for the fence.
				Notificare.shared().trigger("re.notifica.trigger.region.Exit", fence.getRequestId(), new NotificareCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean result) {
						Log.i(TAG, "Triggered region exit");
					}

					@Override
					public void onError(NotificareError error) {
						Log.e(TAG, "Error triggering region exit", error);
					}
				});
			}

			// Stop beacon monitoring for this region
			Notificare.shared().stopMonitoringBeacons(fence);
		}
    }

    @Override
    public void onBeaconRegionEnter(NotificareBeacon beacon) {
        // beacon proximity range entered
        Log.i(TAG, "onBeaconRegionEnter called");

        // Trigger beacon enter event
		Notificare.shared().trigger("re.notifica.trigger.beacon.Enter", beacon.getBeaconId(), new NotificareCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
                Log.i(TAG, "Triggered beacon enter");
			}

			@Override
			public void onError(NotificareError error) {
                Log.e(TAG, "Error triggering beacon enter", error);
			}
		});

		// check if there are passes near this beacon for Passbook
		if(Notificare.shared().getPassbookManager() != null) {
			// Entering a beacon region checks passes against that beacon; on exit, all passes are
			// re-evaluated with no argument.
			Notificare.shared().getPassbookManager().updateRelevantPasses(beacon);
		}
    }

    @Override
    public void onBeaconRegionExit(NotificareBeacon beacon) {
        // beacon proximity range exited
        Log.i(TAG, "onBeaconRegionExit called");

        // Trigger beacon exit event
		Notificare.shared().trigger("re.notifica.trigger.beacon.Exit", beacon.getBeaconId(), new NotificareCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
                Log.i(TAG, "Triggered beacon exit");
			}

			@Override
			public void onError(NotificareError error) {
                Log.e(TAG, "Error triggering beacon exit", error);
			}
		});

		// re-evaluate relevant passes for Passbook
		if(Notificare.shared().getPassbookManager() != null) {
			Notificare.shared().getPassbookManager().updateRelevantPasses();
		}
    }

	@Override
	public void onPassbookRelevanceStarted(Passbook passbook, String alert) {
		Log.d(TAG, "PassbookRelevance started for pass " + passbook.getSerialNumber());

		// The relevance notification is built with the relevance icon configured on Notificare.
		generateRelevanceNotification(Notificare.shared().getRelevanceIcon(), passbook, alert);
	}

	@Override
	public void onPassbookRelevanceEnded(Passbook passbook) {
		Log.d(TAG, "PassbookRelevance ended for pass " + passbook.getSerialNumber());

		// Cancel notification to signal state to user
		Notificare.shared().cancelNotification(Notificare.shared().getRelevanceNotificationTag(passbook));
	}

	@Override
	public void onPassbookUpdated(Passbook passbook, String alert) {
		Log.d(TAG, "Passbook " + passbook.getSerialNumber() + " was updated");

		// Pass update notifications use the same relevance icon as relevance notifications.
		generatePassbookUpdateNotification(Notificare.shared().getRelevanceIcon(), passbook, alert);
	}

	@Override
	public void onServicesError(int code) {
		// Both branches only log; no dialog or activity is started here.
		if(Notificare.shared().isForeground()) {
			Log.w(TAG, "Services error occurred while in foreground, maybe show dialog in activity?");
		} else {
			Log.w(TAG, "Services error occurred while in background, maybe log or take other action in background");
		}
	}

}
