/*
 * Registers a dynamic proxy as the ISessionController OSGi service with ranking Integer.MAX_VALUE,
 * so code that takes the highest-ranked controller sees an activated session built from the given
 * licence, user and user info. The proxy answers getSession with that session and isActivated with
 * true. It uses identity for hashCode and equals and returns null for every other method. close
 * unregisters the service. When a test replaces a session, the old one must be closed first,
 * because OSGi resolves equal rankings by the lower service id.
 */
package com.evvania.katalon.tests;

import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.User;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.services.ISessionController;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

/**
 * Tests only: an activated session, registered as the ISessionController with the highest ranking for as long as
 * the test needs it.
 */
public class ActivatedSession implements AutoCloseable {

    private final ServiceRegistration<ISessionController> registration;

    public ActivatedSession(LicenseType licenseType, boolean offline) {
        this(new License(licenseType, null, null, offline, null));
    }

    public ActivatedSession(License license) {
        this(license, null, null);
    }

    public ActivatedSession(License license, User user, UserInfo userInfo) {
        Session session = new Session(license, user, null, userInfo, null);
        ISessionController controller = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[] { ISessionController.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getSession" -> session;
                    case "isActivated" -> true;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
        BundleContext context = FrameworkUtil.getBundle(ActivatedSession.class).getBundleContext();
        registration = context.registerService(ISessionController.class, controller, properties);
    }

    @Override
    public void close() {
        registration.unregister();
    }
}
