/*
 * Reflection helpers that load classes, invoke declared methods and read declared fields, catching
 * every exception and returning null instead. Callers therefore get null both for a genuine null
 * result and for any failure.
 */
package com.zendalia.ssp.base.core.common.device;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class ReflectUtil {
   
   /**
    * Null for an empty name or a class that cannot be loaded.
    */
   Class<?> loadClass(String name) {
      Class<?> clazz = null;
      if (!TextUtils.isEmpty(name)) {
         try {
            clazz = Class.forName(name);
         } catch (Exception e) {
         }
      }
      return clazz;
   }

   <T> T invokeMethod(Class<?> clazz, Object obj, String methodName, Class<?> argType, Object arg) {
      // The target class is clazz when given, else obj itself when obj is a Class (a static call),
      // else obj's runtime class. Only methods declared on that exact class are found, not
      // inherited ones, and only with zero or one parameter; setAccessible lets private methods
      // run.
      if (obj != null && methodName != null) {
         Class<?> class_ = null;
         if (clazz == null) {
            if (obj instanceof Class != false) {
               class_ = (Class<?>)obj;
            } else {
               class_ = obj.getClass();
            }
         } else {
            class_ = clazz;
         }
         if (class_ != null) {
            try {
               Method method = null;
               if (argType == null) {
                  method = class_.getDeclaredMethod(methodName);
               } else {
                  method = class_.getDeclaredMethod(methodName, argType);
               }
               if (method != null) {
                  method.setAccessible(true);
                  return (T)(argType == null ? method.invoke(obj) : method.invoke(obj, arg));
               }
            } catch (Exception e) {
            }
         }
      }
      return null;
   }

   <T> T getField(Class<?> clazz, Object obj, String fieldName) {
      // Resolves the class as invokeMethod does and reads a declared, possibly private, field;
      // passing a Class as obj reads a static field.
      if (obj != null && fieldName != null) {
         Class<?> class_ = null;
         if (clazz == null) {
            if (obj instanceof Class != false) {
               class_ = (Class<?>)obj;
            } else {
               class_ = obj.getClass();
            }
         } else {
            class_ = clazz;
         }
         if (class_ != null) {
            try {
               Field field = class_.getDeclaredField(fieldName);
               if (field != null) {
                  field.setAccessible(true);
                  return (T)field.get(obj);
               }
            } catch (Exception e) {
            }

         }
      }
      return null;
   }

}
