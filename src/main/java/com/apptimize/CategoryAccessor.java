/*
 * Exposes a CategorySource's current categories through getKeyValues.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public class CategoryAccessor
{
   final CategorySource owner;

   public CategoryAccessor(CategorySource source) {
      this.owner = source;
   }

   public Map<String, Set<String>> getKeyValues() {
      return this.owner.getCategories();
   }
}
