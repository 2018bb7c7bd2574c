/*
 * Reads per-client JSON settings stored as strings in the Hazelcast map dpCoreCache.
 */
package com.sk.bds.core.module.common.util;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.vertx.core.json.JsonObject;

import java.util.Map;

public class CacheUtil {
    
    private static final HazelcastInstance hz;

    static {
        try {
            // Takes an already running Hazelcast instance. If none exists, get() throws and the
            // class fails to load.
            hz = Hazelcast.getAllHazelcastInstances().stream().findFirst().get();
        }catch (Throwable ex){
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static JsonObject getCacheConfig(String clientId){
        try{
            if(clientId==null){
                return null;
            }
            Map<String,String> cacheMap = hz.getMap("dpCoreCache");
            if(!cacheMap.containsKey(clientId)){
                return null;
            }
            // Returns null for a null id, an absent key, or any exception, including text that is
            // not a JSON object.
            return new JsonObject(cacheMap.get(clientId));
        }catch (Exception ex){
            return null;
        }
    }
}
