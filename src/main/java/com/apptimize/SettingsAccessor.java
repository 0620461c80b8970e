package com.apptimize;

import java.util.Map;
import java.util.Set;

public class SettingsAccessor
{
   final SettingsSource owner;

   public SettingsAccessor(SettingsSource source) {
      this.owner = source;
   }

   public Map<String, Set<String>> getKeyValues() {
      return this.owner.getCategories();
   }
}
