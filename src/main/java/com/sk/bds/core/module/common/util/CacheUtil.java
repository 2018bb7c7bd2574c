package com.sk.bds.core.module.common.util;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.vertx.core.json.JsonObject;

import java.util.Map;

public class CacheUtil {
    
    private static final HazelcastInstance hz;

    static {
        try {
            // A Hazelcast instance must already be running when this class loads, or
            // initialization fails.
            hz = (HazelcastInstance) Hazelcast.getAllHazelcastInstances().stream().findFirst().get();
        }catch (Throwable ex){
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Returns null for a null id, an absent key or any failure, including an entry that is not
     * valid JSON.
     */
    public static JsonObject getCacheConfig(String clientId){
        try{
            if(clientId==null){
                return null;
            }
            Map<String,String> cacheMap = hz.getMap("dpCoreCache");
            if(!cacheMap.containsKey(clientId)){
                return null;
            }
            JsonObject config = new JsonObject(cacheMap.get(clientId));
            return config;
        }catch (Exception ex){
            return null;
        }
    }
}
