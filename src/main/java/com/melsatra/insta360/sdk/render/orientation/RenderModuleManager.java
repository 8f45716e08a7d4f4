/*
 * Keeps a name-keyed registry of SceneController modules for one SourceRenderer host and passes
 * every dispatched event code and arguments to each module in turn. Modules that are also
 * ModelBinding receive the host when they register. release drops the host, releases each module
 * and then discards the map, so register, getModule and dispatch must not be called after it.
 */
package com.melsatra.insta360.sdk.render.orientation;

import com.melsatra.insta360.sdk.render.renderer.SourceRenderer;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RenderModuleManager {
    /**
     * A ConcurrentHashMap, so dispatch can iterate while modules are added; it rejects null keys
     * and values, which is why register and getModule check for null first.
     */
    private Map<String, SceneController> modules = new ConcurrentHashMap<>();
    private boolean enabled = true;
    SourceRenderer host;
    public RenderModuleManager(SourceRenderer host){
        this.host = host;
    }

    public void release() {
        host = null;
        if(this.modules != null){
            Iterator<Map.Entry<String, SceneController>> iterator = this.modules.entrySet().iterator();
            Map.Entry<String, SceneController> entry = null;
            while (iterator.hasNext()){
                entry = iterator.next();
                entry.getValue().release();
            }
            this.modules.clear();
            this.modules = null;
        }
    }

    public void register(String moduleName, SceneController module){
        if(moduleName != null && module != null){
            this.modules.put(moduleName, module);
            if(module instanceof ModelBinding) {
                ((ModelBinding)module).bindRenderer(host);
            }
        }
    }

    public SceneController getModule(String moduleName){
        return moduleName != null ? this.modules.get(moduleName) : null;
    }

    public void dispatch(int op, Object... o){
        if(enabled) {
            Iterator<Map.Entry<String, SceneController>> iterator = this.modules.entrySet().iterator();
            Map.Entry<String, SceneController> entry = null;
            while (iterator.hasNext()){
                entry = iterator.next();
                entry.getValue().onEvent(op, o);
            }
        }
    }
}
