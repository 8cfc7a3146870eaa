// Stand-in for the outside module context, which can't be had here.
package com.calbeto.module.context;

/**
 * Holds one context object for the current thread of a module.
 */
public class ModuleContext {
    private final ThreadLocal<Object> moduleContext = new ThreadLocal<Object>();

    public Object getModuleContext() {
        return moduleContext.get();
    }

    public void setModuleContext(Object context) {
        moduleContext.set(context);
    }
}
