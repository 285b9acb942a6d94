// Stand-in for the uni-app runtime: a module that the runtime destroys with its instance.
package io.dcloud.feature.uniapp.common;

public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
