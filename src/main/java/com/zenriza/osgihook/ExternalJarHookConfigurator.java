package com.zenriza.osgihook;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.internal.hookregistry.HookConfigurator;
import org.eclipse.osgi.internal.hookregistry.HookRegistry;

public class ExternalJarHookConfigurator implements HookConfigurator {

    final private Logger logger;

    /**
     * Creates the hook configurator
     */
    public ExternalJarHookConfigurator() {
      this.logger = Logger.getLogger(this.getClass().getName());
      this.logger.info("Created ExternalJarHookConfigurator");
    }

    /**
     * Called by the framework to register the hooks.
     */
    @Override
    public void addHooks(HookRegistry hookRegistry) {
        try {
            this.logger.info("Stambia Hook registering");
            // Construction fills the static runtime folder, module folder and protection rules
            // before the wrapper hook is added. The instance itself is not kept.
            new ExternalJarHook(hookRegistry.getConfiguration());
            this.logger.info("Stambia Hook created");
			// RuntimeDeployer is registered as the bundle file wrapper factory hook
			hookRegistry.addBundleFileWrapperFactoryHook(new RuntimeDeployer());
            this.logger.info("Stambia Hook registered");
        } catch (Throwable t) {
            this.logger.log(Level.WARNING, "Unexpected", t);
        }
    }
}
