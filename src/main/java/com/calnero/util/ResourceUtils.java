package com.calnero.util;

import android.content.Context;

import com.e4a.runtime.u4e0au4e0bu6587u64cdu4f5c;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * As a resource tool, all the interface to find the resource in this class.
 * Example
 * 
 * <pre>
 * Button btn =new Button(ctx);
 * btn.setText(ResourceUtils.getStringId("loginBtnResId"));
 * </pre>
 *
 */
public class ResourceUtils {

	/**
	 * exploitation context(上下文),we can get the resource through it.
	 */
	private static Context sContext = u4e0au4e0bu6587u64cdu4f5c.取全局上下文();
	/**
	 * Holds the arrays built by the two-argument getStyleableIntArray, so reflection runs once per
	 * class and name.
	 */
	private static final Map<String, Object> ATTR_MAP = new HashMap();

	/**
	 *
	 * @param name
	 *            Layout name
	 * @return The id of layout resource
	 */
	public static int getLayoutId(String name) {
		// With no global context every lookup returns 0, the same value getIdentifier gives for an
		// unknown name.
		if (sContext == null) {
			return 0;
		}

		return sContext.getResources().getIdentifier(name, "layout", sContext.getPackageName());
	}

	/**
	 * type is a resource type name such as "layout" or "string"; the lookup is limited to the
	 * app's own package.
	 */
	public static int getRsId(String type, String name) {
		if (sContext == null) {
			return 0;
		}

		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}

	public static int getStringId(String name) {
		if (sContext == null) {
			return 0;
		}

		return sContext.getResources().getIdentifier(name, "string", sContext.getPackageName());
	}

	/**
	 *
	 * @param name
	 *            id name
	 * @return id of drawable resource
	 */
	public static int getDrawableId(String name) {
		if (sContext == null) {
			return 0;
		}
		return sContext.getResources().getIdentifier(name, "drawable", sContext.getPackageName());
	}

	/**
	 *
	 * @param name
	 *            id name
	 * @return id of style resource
	 */
	public static int getStyleId(String name) {
		if (sContext == null) {
			return 0;
		}
		return sContext.getResources().getIdentifier(name, "style", sContext.getPackageName());
	}

	/**
	 *
	 * @param name
	 *            id name
	 * @return id of id resource
	 */
	public static int getId(String name) {
		if (sContext == null) {
			return 0;
		}
		return sContext.getResources().getIdentifier(name, "id", sContext.getPackageName());
	}

	/**
	 *
	 * @param name
	 *            id name
	 * @return id of color resource
	 */
	public static int getColorId(String name) {
		if (sContext == null) {
			return 0;
		}
		return sContext.getResources().getIdentifier(name, "color", sContext.getPackageName());
	}

	public static int getDimenId(String name) {
		if (sContext == null) {
			return 0;
		}

		return sContext.getResources().getIdentifier(name, "dimen", sContext.getPackageName());
	}

	public static int getAnimId(String name) {
		if (sContext == null) {
			return 0;
		}

		return sContext.getResources().getIdentifier(name, "anim", sContext.getPackageName());
	}

	/**
	 * Reads the int[] field of the app's R$styleable by name. It returns null if there is no
	 * context or any lookup fails.
	 */
	public static final int[] getStyleableIntArray(String name) {
		try {
			if (sContext == null) {
				return null;
			}
			Class styleable = Class.forName(sContext.getPackageName() + ".R$styleable");
			Field field = styleable.getDeclaredField(name);
			return (int[]) field.get(null);
		} catch (Throwable throwable) {
		}
		return null;
	}

	/**
	 * 获取R文件资源代码: 例如public static final int[] debug_clock = {
	 * 0x7f030000, 0x7f030001, 0x7f030002, 0x7f030003 }; 其中debug_clock为styleable定义的变量组
	 *
	 * @param rstype
	 * @return
	 */
	public static final int[] getStyleableIntArray(Class rstype, String name) {
		// Cache key is the class hash code joined with the styleable name; a failed build is not
		// cached and will be retried.
		int[] all = (int[]) ATTR_MAP.get(rstype.hashCode() + name);
		if (all == null)
			try {
				Field[] fields = rstype.getFields();
				HashMap<String, Integer> map = new HashMap<String, Integer>();
				for (Field field : fields) {
					String fieldName = field.getName();
					// Only int fields named "<name>_<attr>" are kept, so another styleable whose
					// name begins with this one is skipped. The field value is the attribute's
					// index in the array, and the key is the text after the underscore.
					if (!fieldName.startsWith(name + "_") || field.getType() != int.class) {
						continue;
					} else {
						// For example, a field debug_clock_color holding 2 maps "color" to 2, and
						// the attr id for "color" goes into slot 2.
						map.put(field.getName().substring(name.length() + 1), (Integer) field.get(null));
					}
				}
				// Array size equals the number of matching fields, which assumes their index
				// values run from 0 to size-1.
				all = new int[map.size()];
				Set<String> keys = map.keySet();

				// 依据索引将 R文件中对应的资源赋值
				for (String key : keys) {
					// getIdentifier returns 0 when no attr of that name exists in this package. A
					// key such as "android_textSize" names the framework's attr "textSize".
					int result = key.startsWith("android_")
							? sContext.getResources().getIdentifier(key.substring("android_".length()), "attr", "android")
							: sContext.getResources().getIdentifier(key, "attr", sContext.getPackageName());
					all[map.get(key)] = result;
				}
				ATTR_MAP.put(rstype.hashCode() + name, all);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return all;
	}

	/**
	 * Reads a single int styleable entry, which is an attribute index. It returns 0 on any
	 * failure, and 0 is also a valid index.
	 */
	public static final int getStyleableIntArrayIndex(String name) {
		try {
			if (sContext == null) {
				return 0;
			}
			Class styleable = Class.forName(sContext.getPackageName() + ".R$styleable");
			Field field = styleable.getDeclaredField(name);
			return (int) field.get(null);
		} catch (Throwable throwable) {
		}
		return 0;

	}
}
