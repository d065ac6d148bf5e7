/*
 * Hands out the platform-specific implementation of each service interface and creates command
 * executors by command name. It picks between Android classes and plain-Java fallbacks by
 * comparing RdmSecurityUtils.getPlatform() with "ANDROID". Android implementations are loaded by
 * reflection from class-name strings, so this class has no compile-time reference to them, while
 * the fallbacks are constructed directly. Each getter fills one static field on its first
 * successful call and returns that same object afterwards. Command executors are never cached, and
 * every caught reflective failure is rethrown as RDMException.
 */
package com.soldevia.rdm.security.core;

import com.soldevia.rdm.security.core.fallback.ClientSettingsStore;
import com.soldevia.rdm.security.core.fallback.BcProviderInfo;
import com.soldevia.rdm.security.core.fallback.CodeSignatureVerifierImpl;
import com.soldevia.rdm.security.core.fallback.ConsoleLogger;
import com.soldevia.rdm.security.core.fallback.NotificationSender;
import com.soldevia.rdm.security.core.fallback.OsPlatformProvider;
import com.soldevia.rdm.security.core.fallback.ProxyConnectionFactory;
import com.soldevia.rdm.security.core.fallback.WindowsPatchUpdater;
import com.soldevia.rdm.security.core.spi.CodeSignatureVerifier;
import com.soldevia.rdm.security.core.spi.CommandExecutor;
import com.soldevia.rdm.security.core.spi.KeyStoreManager;
import com.soldevia.rdm.security.core.spi.RdmDatabase;
import com.soldevia.rdm.security.core.spi.RdmLogger;
import com.soldevia.rdm.security.core.spi.Notifier;
import com.soldevia.rdm.security.core.spi.AliasProvider;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.spi.HttpConnectionFactory;
import com.soldevia.rdm.security.spi.TokenSupplier;
import com.soldevia.rdm.security.spi.SecurityPatchUpdater;

import java.util.HashMap;
import java.util.Map;

public class ComponentFactory {

	/**
	 * Lazily set shared instances, one per service interface. Null means not yet created, or that
	 * an earlier attempt threw before the assignment. Nothing in this class resets them once set.
	 * Read each field by its declared type and the getter that fills it rather than by its name;
	 * for example, deviceStore holds the RdmLogger.
	 */
	private static KeyStoreManager		keyStore			= null;
	private static RdmLogger			deviceStore			= null;
	private static RdmDatabase			dbHandler			= null;
	private static CodeSignatureVerifier signatureVerifier	= null;
	private static AliasProvider		identityProvider	= null;
	private static Notifier				notificationManager	= null;
	private static HttpConnectionFactory			hostPolicy			= null;
	private static TokenSupplier		certificateProvider	= null;
	private static SecurityPatchUpdater		telemetryReporter		= null;

	// Command name -> executor class name, per runtime
	private static final Map<String, String> javaExecutors = new HashMap<String, String>();
	private static final Map<String, String> androidExecutors = new HashMap<String, String>();

	static {
		// Both maps carry the same 17 keys, and the class names differ only in the package segment
		// core versus android. A command added here needs an entry in each map, or one runtime
		// will find no class name for it. HashMap matches keys exactly and case-sensitively, so
		// "_RDM_reregister" would not find the "_RDM_Reregister" entry.
		javaExecutors.put("_RDM_RotateKey", "com.soldevia.rdm.security.core.telemetry.device.RotateKeyCommandExecutor");
		javaExecutors.put("_RDM_DestroyDeviceKey", "com.soldevia.rdm.security.core.telemetry.device.DestroyDeviceKeyCommandExecutor");
		javaExecutors.put("_RDM_Reregister", "com.soldevia.rdm.security.core.telemetry.device.ReRegisterCommandExecutor");
		javaExecutors.put("_RDM_UpdateDeviceSettings", "com.soldevia.rdm.security.core.telemetry.device.UpdateDeviceSettingsCommandExecutor");
		javaExecutors.put("_RDM_RotateKeyWithSafetyNetCheck", "com.soldevia.rdm.security.core.telemetry.device.RotateKeyWithSafetyNetCheckCommandExecutor");
		javaExecutors.put("_RDM_InformSuspension", "com.soldevia.rdm.security.core.telemetry.device.InformSuspensionCommandExecutor");
		javaExecutors.put("_RDM_InformDeviceRemoval", "com.soldevia.rdm.security.core.telemetry.device.InformDeviceRemovalCommandExecutor");
		javaExecutors.put("_RDM_WhitelistCallerApps", "com.soldevia.rdm.security.core.telemetry.device.WhitelistCallerAppsCommandExecutor");
		javaExecutors.put("_RDM_UpdateCustomerInfo", "com.soldevia.rdm.security.core.telemetry.device.UpdateCustomerInfoCommandExecutor");
		javaExecutors.put("_RDM_RenewDeviceSubscription", "com.soldevia.rdm.security.core.telemetry.device.RenewDeviceSubscriptionCommandExecutor");
		javaExecutors.put("_RDM_SyncDateTime", "com.soldevia.rdm.security.core.telemetry.host.DateSyncCommandExecutor");
		javaExecutors.put("_RDM_DisplayToUser", "com.soldevia.rdm.security.core.telemetry.host.DisplayToUserCommandExecutor");
		javaExecutors.put("_RDM_RDServiceUpgrade", "com.soldevia.rdm.security.core.telemetry.host.ServiceUpgradeCommandExecutor");
		javaExecutors.put("_RDM_RDServiceDestroy", "com.soldevia.rdm.security.core.telemetry.host.ServiceDestroyCommandExecutor");
		javaExecutors.put("_RDM_PerformSafetyNetCheck", "com.soldevia.rdm.security.core.telemetry.host.SafetyNetCheckCommandExecutor");
		javaExecutors.put("_RDM_InformHostRemoval", "com.soldevia.rdm.security.core.telemetry.host.InformHostRemovalCommandExecutor");
		javaExecutors.put("_RDM_RotateSSLCert", "com.soldevia.rdm.security.core.telemetry.host.RotateSSLCertCommandExecutor");
		
		androidExecutors.put("_RDM_RotateKey", "com.soldevia.rdm.security.android.telemetry.device.RotateKeyCommandExecutor");
		androidExecutors.put("_RDM_DestroyDeviceKey", "com.soldevia.rdm.security.android.telemetry.device.DestroyDeviceKeyCommandExecutor");
		androidExecutors.put("_RDM_Reregister", "com.soldevia.rdm.security.android.telemetry.device.ReRegisterCommandExecutor");
		androidExecutors.put("_RDM_UpdateDeviceSettings", "com.soldevia.rdm.security.android.telemetry.device.UpdateDeviceSettingsCommandExecutor");
		androidExecutors.put("_RDM_RotateKeyWithSafetyNetCheck", "com.soldevia.rdm.security.android.telemetry.device.RotateKeyWithSafetyNetCheckCommandExecutor");
		androidExecutors.put("_RDM_InformSuspension", "com.soldevia.rdm.security.android.telemetry.device.InformSuspensionCommandExecutor");
		androidExecutors.put("_RDM_InformDeviceRemoval", "com.soldevia.rdm.security.android.telemetry.device.InformDeviceRemovalCommandExecutor");
		androidExecutors.put("_RDM_WhitelistCallerApps", "com.soldevia.rdm.security.android.telemetry.device.WhitelistCallerAppsCommandExecutor");
		androidExecutors.put("_RDM_UpdateCustomerInfo", "com.soldevia.rdm.security.android.telemetry.device.UpdateCustomerInfoCommandExecutor");
		androidExecutors.put("_RDM_RenewDeviceSubscription", "com.soldevia.rdm.security.android.telemetry.device.RenewDeviceSubscriptionCommandExecutor");
		androidExecutors.put("_RDM_SyncDateTime", "com.soldevia.rdm.security.android.telemetry.host.DateSyncCommandExecutor");
		androidExecutors.put("_RDM_DisplayToUser", "com.soldevia.rdm.security.android.telemetry.host.DisplayToUserCommandExecutor");
		androidExecutors.put("_RDM_RDServiceUpgrade", "com.soldevia.rdm.security.android.telemetry.host.ServiceUpgradeCommandExecutor");
		androidExecutors.put("_RDM_RDServiceDestroy", "com.soldevia.rdm.security.android.telemetry.host.ServiceDestroyCommandExecutor");
		androidExecutors.put("_RDM_PerformSafetyNetCheck", "com.soldevia.rdm.security.android.telemetry.host.SafetyNetCheckCommandExecutor");
		androidExecutors.put("_RDM_InformHostRemoval", "com.soldevia.rdm.security.android.telemetry.host.InformHostRemovalCommandExecutor");
		androidExecutors.put("_RDM_RotateSSLCert", "com.soldevia.rdm.security.android.telemetry.host.RotateSSLCertCommandExecutor");
	}

	/**
	 * Returns a new executor on every call. For example, "_RDM_SyncDateTime" on a non-Android
	 * platform resolves to the core host DateSyncCommandExecutor and is built through its
	 * no-argument constructor. The class must be public with an accessible no-argument
	 * constructor, or newInstance throws one of the wrapped exceptions. A class that loads but
	 * does not implement CommandExecutor fails the cast with an unchecked ClassCastException,
	 * which is not wrapped.
	 */
	public static CommandExecutor createCommandExecutor(String commandName) throws RDMException{

		// Exact, case-sensitive comparison. Any other platform string, including "android" in
		// lower case, takes the plain-Java branch. Unlike the cached getters, this check runs on
		// every executor request.
		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			// Printed to standard output on every call of this method, since executors are not
			// cached.
			System.out.println("Detected - Android Runtime.");
			try {
				String className = androidExecutors.get(commandName);
				// A name that trims to zero length yields null instead of an exception, so callers
				// must handle a null executor. For an unknown command, get returns null, and that
				// null is what is passed to trimmedLength.
				if( RdmSecurityUtils.trimmedLength(className) == 0 ) return null;
				return (CommandExecutor) Class
						.forName(className)
						.newInstance();
			} catch (ClassNotFoundException e) {
				// Each of the three reflective failures becomes the cause of an RDMException, so
				// callers deal with one checked type.
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}

		} else {
			System.out.println("Detected - Java Runtime.");
            try {
				String className = javaExecutors.get(commandName);
				// Same blank-name rule as the Android branch; the two branches differ only in
				// which map is read and in the message printed.
				if( RdmSecurityUtils.trimmedLength(className) == 0 ) return null;
                return (CommandExecutor) Class
                        .forName(className)
                        .newInstance();
            } catch (ClassNotFoundException e) {
				throw new RDMException(e);
            } catch (InstantiationException e) {
				throw new RDMException(e);
            } catch (IllegalAccessException e) {
				throw new RDMException(e);
            }
		}
    }

	/**
	 * Utility function for providing a unified way of getting appropriate implementation object.
	 * @return KeyStoreManager to use
	 * @throws RDMException 
	 */
	public static KeyStoreManager getKeyStore() throws RDMException {
		// Once set, the cached object is returned without checking the platform again. Whichever
		// implementation was created first is shared by every later caller.
		if( keyStore != null ) return keyStore;

		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			System.out.println("Detected - Android Runtime.");
			try {
				// The field is assigned only after newInstance succeeds. On any caught failure
				// keyStore stays null, and the next call tries the load again.
				keyStore = (KeyStoreManager) Class
						.forName("com.soldevia.rdm.security.android.AndroidKeyStoreHandler")
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}
		} else {
			System.out.println("Detected - Java Runtime.");
			// Fully qualified because the imported spi KeyStoreManager interface has the same
			// simple name. An unqualified new KeyStoreManager() would name the interface, which
			// cannot be instantiated.
			keyStore = new com.soldevia.rdm.security.core.fallback.KeyStoreManager();
		}
		return keyStore;
	}


	/**
	 * Returns the shared RdmLogger: AndroidLogger on Android, otherwise a ConsoleLogger. Follows
	 * the same cache-then-create rules as getKeyStore, including leaving the field null after a
	 * failed load.
	 */
	public static RdmLogger getDeviceStore() throws RDMException {
		if( deviceStore != null ) return deviceStore;

		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			System.out.println("Detected - Android Runtime.");
			try {
				deviceStore = (RdmLogger) Class
						.forName("com.soldevia.rdm.security.android.AndroidLogger")
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}
		} else {
			System.out.println("Detected - Java Runtime.");
			deviceStore = new com.soldevia.rdm.security.core.fallback.ConsoleLogger();
		}
		return deviceStore;

	}

	/**
	 * Utility function for providing a unified way of getting appropriate implementation object.
	 * @return RdmDatabase to use
	 * @throws RDMException 
	 */
	public static RdmDatabase getDbHandler() throws RDMException {
		// On Android the RdmDatabase is SqlLiteDBHandler, loaded by name. Elsewhere a
		// ClientSettingsStore is created directly. Either way, the first instance created serves
		// all later calls.
		if( dbHandler != null ) return dbHandler;

		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			System.out.println("Detected - Android Runtime...");
			try {
				dbHandler = (RdmDatabase) Class
						.forName("com.soldevia.rdm.security.android.SqlLiteDBHandler")
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}
		} else {
			System.out.println("Detected - Java Runtime.");
			dbHandler = new com.soldevia.rdm.security.core.fallback.ClientSettingsStore();
		}
		return dbHandler;
	}

	/**
	 * Utility function for providing a unified way of getting appropriate implementation object.
	 * @return CodeSignatureVerifier to use
	 * @throws RDMException 
	 */
	public static CodeSignatureVerifier getSignatureVerifier() throws RDMException {
		// Two classes share the simple name CodeSignatureVerifierImpl. The string selects the one
		// in the android package, while the unqualified constructor in the else branch uses the
		// imported fallback class.
		if( signatureVerifier != null ) return signatureVerifier;
		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			System.out.println("Detected - Android Runtime.");
			try {
				signatureVerifier = (CodeSignatureVerifier) Class
						.forName("com.soldevia.rdm.security.android.CodeSignatureVerifierImpl")
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}
		} else {
			System.out.println("Detected - Java Runtime.");
			signatureVerifier = new CodeSignatureVerifierImpl();
		}
		return signatureVerifier;
	}

	/**
	 * Utility function for providing a unified way of getting appropriate implementation object.
	 * @return AliasProvider to use
	 * @throws RDMException 
	 */
	public static AliasProvider getIdentityProvider() throws RDMException {
		// Returns the AliasProvider: OsVersionProvider on Android and OsPlatformProvider
		// elsewhere. It is created once and then reused.
		if( identityProvider != null ) return identityProvider;
		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			System.out.println("Detected - Android Runtime.");
			try {
				identityProvider = (AliasProvider) Class
						.forName("com.soldevia.rdm.security.android.OsVersionProvider")
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}
		} else {
			System.out.println("Detected - Java Runtime.");
			identityProvider = new OsPlatformProvider();
		}
		return identityProvider;

	}


	public static Notifier getNotificationManager() throws RDMException {
		// Returns the Notifier: NotificationManagerImpl on Android and NotificationSender
		// elsewhere. The detection message is printed only on calls that find the field still
		// null, so repeat calls stay silent.
		if( notificationManager != null ) return notificationManager;
		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			System.out.println("Detected - Android Runtime.");
			try {
				notificationManager = (Notifier) Class
						.forName("com.soldevia.rdm.security.android.NotificationManagerImpl")
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}
		} else {
			System.out.println("Detected - Java Runtime.");
			notificationManager = new NotificationSender();
		}
		return notificationManager;

	}

	public static HttpConnectionFactory getHostPolicy() throws RDMException {
		// As with the verifier, two classes are named ProxyConnectionFactory. The string loads the
		// android one, and the constructor call in the else branch uses the imported fallback. The
		// result is cached as the shared HttpConnectionFactory.
		if( hostPolicy != null ) return hostPolicy;
		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			System.out.println("Detected - Android Runtime.");
			try {
				hostPolicy = (HttpConnectionFactory) Class
						.forName("com.soldevia.rdm.security.android.ProxyConnectionFactory")
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}
		} else {
			System.out.println("Detected - Java Runtime.");
			hostPolicy = new ProxyConnectionFactory();
		}
		return hostPolicy;
	}

	public static TokenSupplier getCertificateProvider() throws RDMException {
		// The TokenSupplier comes from ProviderNameResolver on Android and from BcProviderInfo
		// elsewhere. A failed load leaves certificateProvider null, so a later call retries.
		if( certificateProvider != null ) return certificateProvider;
		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			System.out.println("Detected - Android Runtime.");
			try {
				certificateProvider = (TokenSupplier) Class
						.forName("com.soldevia.rdm.security.android.ProviderNameResolver")
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}
		} else {
			System.out.println("Detected - Java Runtime.");
			certificateProvider = new BcProviderInfo();
		}
		return certificateProvider;
	}

	public static SecurityPatchUpdater getTelemetryReporter() throws RDMException {
		// Returns the SecurityPatchUpdater: PlayServicesPatchUpdater on Android, and
		// WindowsPatchUpdater for every other platform value, because the else branch takes
		// anything not equal to "ANDROID".
		if( telemetryReporter != null ) return telemetryReporter;
		if (RdmSecurityUtils.getPlatform().equals("ANDROID")) {
			System.out.println("Detected - Android Runtime.");
			try {
				telemetryReporter = (SecurityPatchUpdater) Class
						.forName("com.soldevia.rdm.security.android.PlayServicesPatchUpdater")
						.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RDMException(e);
			} catch (InstantiationException e) {
				throw new RDMException(e);
			} catch (IllegalAccessException e) {
				throw new RDMException(e);
			}
		} else {
			System.out.println("Detected - Java Runtime.");
			telemetryReporter = new WindowsPatchUpdater();
		}
		return telemetryReporter;
	}
}
