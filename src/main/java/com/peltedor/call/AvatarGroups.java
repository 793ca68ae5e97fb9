/*
 * Groups cleaned avatar entries into people, keyed by gender plus personKey, each with its
 * variants in input order. A person's name comes from the first entry seen for that key.
 */
package com.peltedor.call;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AvatarGroups {
  static final class Person {
    final String key, name, gender; final List<JSONObject> variants = new ArrayList<>();
    Person(String key, String name, String gender) { this.key = key; this.name = name; this.gender = gender; }
  }

  static List<Person> from(JSONArray items) {
    // LinkedHashMap keeps people in the order their first variant appears.
    Map<String, Person> groups = new LinkedHashMap<>();
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) continue;
      String gender = item.optString("gender", "unknown");
      if (!gender.equals("female") && !gender.equals("male")) gender = "unknown";
      String key = item.optString("personKey", item.optString("id"));
      // Gender is part of the key, so the same personKey under female and male yields two separate
      // people.
      String bucketKey = gender + ":" + key;
      Person person = groups.get(bucketKey);
      if (person == null) {
        person = new Person(key, item.optString("personName", item.optString("name")), gender);
        groups.put(bucketKey, person);
      }
      person.variants.add(item);
    }
    return new ArrayList<>(groups.values());
  }
}
