package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every class of the SDK initialises: the hidden string tables decode to empty strings without failing. */
@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest {
    @Test
    public void everyClassInitialises() throws Exception {
        File dir = new File(getClass().getClassLoader().getResource("com/apptimize/Apptimize.class").toURI()).getParentFile();
        List<String> failures = new ArrayList<>();
        String[] names = dir.list();
        for (String name : names) {
            if (!name.endsWith(".class")) {
                continue;
            }
            String className = "com.apptimize." + name.substring(0, name.length() - 6);
            try {
                Class.forName(className, true, getClass().getClassLoader());
            } catch (Throwable t) {
                failures.add(className + ": " + t);
            }
        }
        assertTrue(failures.toString(), failures.isEmpty());
        assertTrue(names.length > 300);
    }
}
