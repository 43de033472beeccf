package jp.ac.ixteria.db.rmi.registry;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClassLoaderSpi;

/**
 * The class-loader provider of the registry; it hands every call on to the default provider.
 */
public class LoaderHandler extends RMIClassLoaderSpi {
    /**
     * The default provider is fetched once per instance. Every method passes its arguments on
     * unchanged, so loading behaves exactly as it does with the default provider.
     */
    private final RMIClassLoaderSpi defaultProvider = RMIClassLoader.getDefaultProviderInstance();

    @Override
    public Class<?> loadClass(String codebase, String name, ClassLoader defaultLoader)
            throws MalformedURLException, ClassNotFoundException {
        return defaultProvider.loadClass(codebase, name, defaultLoader);
    }

    @Override
    public Class<?> loadProxyClass(String codebase, String[] interfaces, ClassLoader defaultLoader)
            throws MalformedURLException, ClassNotFoundException {
        return defaultProvider.loadProxyClass(codebase, interfaces, defaultLoader);
    }

    @Override
    public ClassLoader getClassLoader(String codebase) throws MalformedURLException {
        return defaultProvider.getClassLoader(codebase);
    }

    @Override
    public String getClassAnnotation(Class<?> cl) {
        return defaultProvider.getClassAnnotation(cl);
    }
}
