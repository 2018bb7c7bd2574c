/*
 * Converts between Vert.x JSON types, Jackson-mapped Java objects, plain maps and lists, and
 * MultiMap data. Most conversions serialize the input to JSON text with one shared ObjectMapper
 * and then parse that text into the target type. Anything Jackson cannot write, or that does not
 * parse as the target shape, fails with an exception. Every method first logs its input's toString
 * at trace level, and that argument is evaluated before the call, so a null input throws
 * NullPointerException whatever the log level.
 */
package com.sk.bds.core.module.common.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.MultiMap;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConverterUtil {
	
	private static Logger logger = LoggerFactory.getLogger(ConverterUtil.class);

	
	static JsonFactory jsonFactory;
	static ObjectMapper mapper;
	
	static{

		jsonFactory =  new JsonFactory(); 
		mapper = new ObjectMapper();
		// Lets readValue fill a class from JSON that has extra fields, ignoring them instead of
		// throwing.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	/**
	 * This is a live view over the MultiMap. size, containsKey, get, put, remove and putAll read or
	 * write through, while containsValue, values, entrySet and toString use a snapshot that every
	 * write through this view drops, so it is rebuilt on its next use.
	 */
	public static Map convertMultiMapToMap( final MultiMap  multiMap ) {
	    return new Map<String, Object>() {
	    	// Snapshot used by map(). Null means it must be rebuilt.
	    	Map<String,Object> map;
		    	@Override
		        public int size() {
		            return multiMap.size();
		        }
	
		        @Override
		        public boolean isEmpty() {
		            return multiMap.isEmpty();
		        }
	
		        @Override
		        public boolean containsKey( Object key ) {
		        	// Keys must be CharSequence. Any other key type throws ClassCastException here
		        	// and in get and remove.
		        	return multiMap.contains((CharSequence)key);
		        }
	
		        @Override
		        public boolean containsValue( Object value ) {
		            return map().containsValue(value);
		        }
	
		        @Override
		        public String get( Object key ) {
		            // For a name with several values, MultiMap.get returns only the first, while
		            // the snapshot holds all of them.
		            return multiMap.get((CharSequence)key);
		        }
	
		        @Override
		        public String put( String key, Object value ) { //TODO 중복 키인경우 value를  어떻게?
		        	// add keeps earlier values, so putting a second value for an existing key
		        	// gives that key two values. A null value throws NullPointerException on
		        	// toString, and null is returned instead of a prior value.
		        	multiMap.add(key, value.toString()); 
		        	map = null;
		            return null;
		        }
	
		        @Override
		        public String remove( Object key ) {
		        	map = null;
		        	// Reads the first value before removing, since remove drops every value under
		        	// the key.
		        	String value = multiMap.get((CharSequence)key);
		        	multiMap.remove((CharSequence)key);
		            return value;
		        }
	
		        @Override
		        public void putAll( Map<? extends String, ?> m ) {
		        	// Goes through put, so each entry is appended and the snapshot is cleared.
		        	m.forEach(this::put);
		        }
	
		        @Override
		        public void clear() {
		            map = null;
		            multiMap.clear();
		        }
	
		        @Override
		        public Set<String> keySet() {
		            return multiMap.names();
		        }
	
		        @Override
		        public Collection<Object> values() {
		            return map().values();
		        }
	
		        @Override
		        public Set<Map.Entry<String, Object>> entrySet() {
		            return map().entrySet();
		        }
	
		        @Override
		        public String toString() {
		            return map().toString();
		        }
	
		        private Map<String,Object> map() {
		            if ( map == null ) {
		                // A name with one value maps to that String, and a name with several
		                // values maps to a JsonArray in order. A name with no values is skipped.
		                // For a=1, a=2 and b=3, the snapshot is {a=["1","2"], b=3}.
		                map = new HashMap( multiMap.size() );
		                for ( String name : multiMap.names() ) {
		                	List<String> all =  multiMap.getAll(name);
		                	if(all.size()==0)
		                		continue;
		                	else if (all.size() == 1){
		                		map.put(name,all.get(0));	
		                	}else if(all.size() > 1){
		                		Iterator<String> iter = all.iterator();
		                		JsonArray values = new JsonArray();
		                		while( iter.hasNext()){
		                		    values.add(iter.next());
		                		}
		                		map.put(name,values);
		                	}
		                }
		            }
		            return map;
		        }
	    };
	}
	
	public static JsonObject convertMultiMapToJsonObject( final MultiMap  multiMap )  {
		logger.trace("Converting MultiMap to JsonObject. \nMultiMap: {}", multiMap.toString());
		return new JsonObject(convertMultiMapToMap(multiMap));
	}

	
	public static <T> T convertJsonObjectToObject(JsonObject jsonObject, Class<T> clazz) throws JsonParseException, IOException {

		logger.trace("Converting JsonObject to Object. \nJsonObject: {}, \nClass: {}", jsonObject.toString(), clazz.toString());
		// The object goes through JSON text so that the shared mapper, with its settings, can bind
		// it to clazz.
		JsonParser jsonParser = jsonFactory.createParser(jsonObject.toString());
		return mapper.readValue(jsonParser, clazz);
	}
	
	public static JsonObject convertObjectToJsonObject(Object object) throws JsonProcessingException  {
		logger.trace("Converting Object to JsonObject. \nObject: {}", object.toString());
		// JsonObject throws a decode error if the object serializes to something other than a JSON
		// object, such as a list or a bare string.
		return new JsonObject(mapper.writeValueAsString(object));
		
	}
	
	public static JsonObject convertValueToJsonObject(Object value) throws JsonProcessingException  {
		logger.trace("Converting Single value to JsonObject. \nObject: {}", value.toString());
		// Escaping keeps the concatenated text valid JSON, so a"b becomes {"result":"a\"b"}. A
		// value that is not a String is stored as its toString text.
		String strVal = String.valueOf(JsonStringEncoder.getInstance().quoteAsString(value.toString()));
		return new JsonObject("{\"result\":\"" + strVal + "\"}");
	}

	public static JsonObject convertValueToJsonObject(String key, Object value) throws JsonProcessingException  {
		logger.trace("Converting Single value to JsonObject. \nObject: {}", value.toString());
		String strVal = "";
		if(value instanceof  String) {
			// Both branches escape the value's text the same way, and the key is escaped too, so
			// key k and value 5 give {"k":"5"}.
			strVal = String.valueOf(JsonStringEncoder.getInstance().quoteAsString((String)value));
		} else {
			strVal = String.valueOf(JsonStringEncoder.getInstance().quoteAsString(value.toString()));
		}
		String safeKey = String.valueOf(JsonStringEncoder.getInstance().quoteAsString(key));
		return new JsonObject("{\"" + safeKey + "\":\"" + strVal + "\"}");
	}
	
	public static JsonObject convertMapToJsonObject(Map map) throws JsonProcessingException {
		logger.trace("Converting Map to JsonObject. \nMap: {}", map.toString());
		return new JsonObject(mapper.writeValueAsString(map));
	}
	
	public static JsonObject convertListToJsonObject(List list) throws JsonProcessingException {
		logger.trace("Converting List to JsonObject. \nList: {}", list.toString());
		// The list is stored as one JSON string under "list", not as an array, so [1,2] gives
		// {"list":"[1,2]"}.
		return new JsonObject().put("list", mapper.writeValueAsString(list));
	}

	public static JsonArray convertListToJsonArray(List list) throws JsonProcessingException {
		logger.trace("Converting List to JsonObject. \nList: {}", list.toString());
		// Unlike convertListToJsonObject, this parses the serialized text back into a real
		// JsonArray.
		return new JsonArray(mapper.writeValueAsString(list));
	}

	public static List convertJsonArrayToList(JsonArray jsonArray) throws JsonParseException, JsonMappingException, IOException{
		logger.trace("Converting List to JsonObject. \nList: {}", jsonArray.toString());
		// Without an element type, Jackson picks default types, so JSON objects become
		// LinkedHashMap and numbers become Integer, Long or Double.
		return mapper.readValue(jsonArray.toString(), List.class);
	}

	public static List convertJsonArrayToList(JsonArray jsonArray, Class<?> elementType) throws JsonParseException, JsonMappingException, IOException{
		logger.trace("Converting List to JsonObject. \nList: {}, \nElementType: {}", jsonArray.toString(), elementType.getName());
		// Builds a List type from elementType so each element is bound to that class.
		return mapper.readValue(jsonArray.toString(), mapper.getTypeFactory().constructCollectionType(List.class, elementType));
	}

	public static String convertObjectToString(Object object) throws JsonProcessingException {
		logger.trace("Converting Object to String. \nObject: {}", object.toString());
		return mapper.writeValueAsString(object);
	}
}
