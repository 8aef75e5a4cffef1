// Unity's part, which Unity itself can't play here: Robolectric launches UnityPlayerNativeActivity as
// Android does, the game server stand-in (stubs/server/GameServer.java) answers on the endpoint, and
// the calls of a calls file (-Dcalls=FILE, default example/calls.txt) go to UnityTrampoline as the
// game's C# makes them. Run: mvn -B test -Pexample
//
// Calls file: one call a line, the method's name and its arguments, whitespace separated ("double
// quotes" keep spaces; String[] is a comma list; an interface argument, whatever its word, becomes
// one that prints what it is called with). "wait N" waits up to N seconds for the server's answers
// to land, running what Android would run meanwhile. '#' starts a comment line.

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import dalvik.system.CloseGuard;

import com.jalnerex.androidcoresdk.UnityPlayerNativeActivity;
import com.jalnerex.androidcoresdk.UnityTrampoline;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private GameServer server;
    private int seen;

    @Test
    public void playUnitysPart() throws Exception {
        File calls = new File(System.getProperty("calls", "example/calls.txt"));
        server = new GameServer(new File(System.getProperty("stubs", "stubs"), "server"));
        server.start();
        try {
            // Resources left open (the library's cursors) are reported a line each, with no stack.
            CloseGuard.setEnabled(false);
            Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
            System.out.println("android: UnityPlayerNativeActivity launched; calls from " + calls);
            for (String line : Files.readAllLines(calls.toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                List<String> words = new ArrayList<>();
                Matcher m = WORD.matcher(line);
                while (m.find()) {
                    words.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
                System.out.println("unity: " + line);
                if (words.get(0).equals("wait")) {
                    waitForAnswers(Integer.parseInt(words.get(1)));
                } else {
                    call(words.get(0), words.subList(1, words.size()));
                }
            }
            listFiles(RuntimeEnvironment.getApplication().getFilesDir());
        } finally {
            server.stop();
        }
    }

    private void call(String name, List<String> args) throws Exception {
        for (Method method : UnityTrampoline.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()
                    && Modifier.isStatic(method.getModifiers())) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
                Object result = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("  -> " + show(result));
                }
                return;
            }
        }
        throw new IllegalArgumentException("UnityTrampoline has no " + name + " taking " + args.size() + " arguments");
    }

    private static Object convert(String word, Class<?> type) {
        if (type == String.class) {
            return word;
        } else if (type == String[].class) {
            return word.split(",");
        } else if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(word);
        } else if (type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, given) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == given[0]
                            : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : word;
                }
                System.out.println("  unity <- " + word + "." + method.getName() + (given == null ? "()" : Arrays.toString(given)));
                return null;
            });
        }
        throw new IllegalArgumentException("no argument of type " + type.getName());
    }

    // Waits until the server has answered since the last wait and has been quiet for half a second,
    // idling the main looper and running the services that Robolectric only records as started.
    private void waitForAnswers(int seconds) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("android: runs started service " + started.getComponent().getShortClassName());
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
            if (server.answered > seen && System.currentTimeMillis() - server.lastAnswerAt > 500) {
                break;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        seen = server.answered;
    }

    // Store rows ("tag||key||type||value", "|||" between rows) one a line, their values decoded.
    private static String show(Object result) {
        if (!(result instanceof String) || !((String) result).contains("||")) {
            return String.valueOf(result);
        }
        StringBuilder out = new StringBuilder();
        for (String row : ((String) result).split("\\|\\|\\|")) {
            String[] cols = row.split("\\|\\|");
            out.append("\n     ").append(cols.length == 4 ? cols[0] + " " + cols[1] + " = " + decode(cols[2], cols[3]) : row);
        }
        return out.toString();
    }

    private static String decode(String type, String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            switch (type) {
                case "int":
                    return buffer.getInt() + " (int)";
                case "long":
                    return buffer.getLong() + " (long)";
                case "boolean":
                    return (bytes[0] == 1) + " (boolean)";
                default:
                    return "\"" + new String(bytes, StandardCharsets.UTF_8) + "\"";
            }
        } catch (RuntimeException e) {
            return value;
        }
    }

    private static void listFiles(File root) throws Exception {
        System.out.println("android: files under " + root);
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.filter(Files::isRegularFile).sorted().forEach(p ->
                    System.out.println("     " + root.toPath().relativize(p) + " (" + p.toFile().length() + " bytes)"));
        }
    }
}
