/*
 * For each call, the first public AndroidPlugin method with that name is used, so the first
 * overload found wins. The arguments are converted to its parameter types, the method is invoked
 * as static, and the main looper is drained before the result is printed. The printed counter
 * keeps its place across calls, so each log line is printed once, after the call that produced it.
 */
package com.taltarex.unity;

import com.taltarex.unity.plugin.AndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

// The start, Unity's part under Robolectric: launches the game's activity, agrees, then calls the AndroidPlugin
// methods named in the property "calls" as AndroidJavaClass.CallStatic would, printing each result and
// UnitySendMessage line. Arguments follow the name, split at spaces, the last one taking the rest.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		UnityHost.Launch();
		int printed = 0;
		// Calls are separated by semicolons; when the property is not set, only GetScreenScale
		// runs.
		for (String call : System.getProperty("calls", "GetScreenScale").split(";"))
		{
			String[] parts = call.trim().split(" ", 2);
			// An unknown name makes get() throw, which stops the run.
			Method method = Arrays.stream(AndroidPlugin.class.getMethods()).filter(m -> m.getName().equals(parts[0])).findFirst().get();
			Class<?>[] types = method.getParameterTypes();
			// Example: "Foo a b c" for a two-parameter method gives "a" and "b c".
			String[] args = parts.length > 1 ? parts[1].split(" ", types.length) : new String[0];
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++)
			{
				// A missing argument becomes an empty string: false for a boolean, but a failed
				// parse for an int.
				values[i] = Convert(types[i], i < args.length ? args[i] : "");
			}
			// The receiver is null because the methods are invoked as static.
			Object result = method.invoke(null, values);
			UnityHost.Idle();
			System.out.println(call.trim() + " -> " + (method.getReturnType() == void.class ? "(void)" : result));
			List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
			for (; printed < messages.size(); printed++)
			{
				System.out.println("  UnitySendMessage " + messages.get(printed).msg);
			}
		}
	}

	private static Object Convert(Class<?> type, String arg)
	{
		if (type == int.class)
		{
			return Integer.parseInt(arg);
		}
		if (type == boolean.class)
		{
			return Boolean.parseBoolean(arg);
		}
		// A style argument is left at null: ShowEditDialog then shows a plain text field.
		return type == String.class ? arg : null;
	}
}
