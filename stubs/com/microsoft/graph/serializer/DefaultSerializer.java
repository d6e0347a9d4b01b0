// Stand-in for the Microsoft Graph SDK's DefaultSerializer (msgraph-sdk-android is not served): reads Graph JSON with
// Gson, the date-time fields (ISO 8601 text) as Calendar.
package com.microsoft.graph.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DefaultSerializer {
	private final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Calendar.class, new JsonDeserializer<Calendar>() {
		@Override
		public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return GregorianCalendar.from(OffsetDateTime.parse(json.getAsString()).toZonedDateTime());
		}
	}).create();

	public <T> T deserializeObject(String inputString, Class<T> clazz) {
		return gson.fromJson(inputString, clazz);
	}
}
