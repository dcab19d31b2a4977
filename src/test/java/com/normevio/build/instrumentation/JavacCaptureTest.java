/*
 * Calls the javac capture hooks by hand around a real compile. The nested Compiler, Options and
 * Symbol classes expose the fileManager, options and sourcefile values that the adaptor reads.
 * JavacInstrumentor and ClassWriterInstrumentor are created as shared instances around one
 * MethodInterceptorTransformer. Each capture must call preintercept, then the class write, then
 * dointercept, then postintercept, and the first test expects the captured properties to be
 * cleared once postintercept has run.
 */
package com.normevio.build.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.normevio.build.agent.MethodInterceptorTransformer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * javac capture through the project's own classes: the hooks are called in the order JDK 8's
 * rewritten JavaCompiler.compile and ClassWriter.writeClass call them.
 */
class JavacCaptureTest {
    @TempDir
    File _tmp;

    /** what the adaptor reads of javac's JavaCompiler */
    static class Compiler {
        final StandardJavaFileManager fileManager;
        final Options options = new Options();
        Compiler(StandardJavaFileManager fm) { fileManager = fm; }
    }

    public static class Options {
        final Map<String, String> _values = new HashMap<>();
        public String get(String name) { return _values.get(name); }
    }

    public static class Symbol {
        public JavaFileObject sourcefile;
    }

    /** runs the hooks with java.vm.name set to the VM that ModernJavaCompilerAdaptor accepts */
    static void asHotSpot(Runnable hooks) {
        // The real name is restored in finally, so later tests see it again.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Java HotSpot(TM) 64-Bit Server VM");
        try {
            hooks.run();
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }

    @Test
    void compileBecomesJavaModule() throws Exception {
        File src = new File(_tmp, "src/com/acme/A.java");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), "package com.acme; public class A {}".getBytes("UTF-8"));
        File classes = new File(_tmp, "classes");
        classes.mkdirs();
        File dep = new File(_tmp, "deps");
        dep.mkdirs();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null);
        fm.setLocation(StandardLocation.CLASS_OUTPUT, Arrays.asList(classes));
        fm.setLocation(StandardLocation.CLASS_PATH, Arrays.asList(dep));
        // -proc:none keeps annotation processing out of this compile.
        assertTrue(javac.getTask(null, fm, null, Arrays.asList("-proc:none"), null, fm.getJavaFileObjects(src)).call());

        final Compiler compiler = new Compiler(fm);
        // This -target value becomes the module's languageVersion, 1.6.
        compiler.options._values.put("-target", "1.6");
        final Symbol symbol = new Symbol();
        symbol.sourcefile = fm.getJavaFileObjects(src).iterator().next();
        // The class file object for com.acme.A that the ClassWriter hook reports as written.
        final JavaFileObject output = fm.getJavaFileForOutput(StandardLocation.CLASS_OUTPUT, "com.acme.A", JavaFileObject.Kind.CLASS, null);
        File out = new File(_tmp, "out");
        MethodInterceptorTransformer transformer = new MethodInterceptorTransformer();
        // create sets the shared instances that instance() returns below, with modules written
        // under out.
        JavacInstrumentor.create(transformer, out);
        ClassWriterInstrumentor.create(transformer);
        asHotSpot(new Runnable() {
            public void run() {
                JavacInstrumentor.instance().preintercept(compiler);
                try {
                    // The class write is reported between preintercept and dointercept, pairing
                    // the output file with the symbol's source file.
                    ClassWriterInstrumentor.instance().dointercept(output, new Object(), symbol);
                    JavacInstrumentor.instance().dointercept(null, compiler, null, null, null);
                } finally {
                    // postintercept runs even if a hook throws.
                    JavacInstrumentor.instance().postintercept(compiler);
                }
            }
        });

        File module = new File(out, "module-0");
        // The absolute source path is kept whole below src.
        assertTrue(new File(module, "src" + src.getAbsolutePath()).isFile());
        assertTrue(new File(module, "bin/com/acme/A.class").isFile());
        // The classpath directory deps is linked as 1_deps.
        assertEquals(dep.toPath(), Files.readSymbolicLink(new File(module, "lib/1_deps").toPath()));
        String json = new String(Files.readAllBytes(new File(module, "module.json").toPath()), "UTF-8");
        assertTrue(json.contains("\"languageCode\":\"java\"") && json.contains("\"languageVersion\":\"1.6\""), json);
        assertEquals(null, JavacInstrumentor.instance().getModuleProperties());
    }

    @Test
    void procOnlyCompileMakesNoModule() throws Exception {
        final Compiler compiler = new Compiler(ToolProvider.getSystemJavaCompiler().getStandardFileManager(null, null, null));
        // javac keeps -proc: as the key with only as its value; a processing-only compile yields
        // no module.
        compiler.options._values.put("-proc:", "only");
        final JavacInstrumentor instrumentor = new JavacInstrumentor(_tmp);
        asHotSpot(new Runnable() {
            public void run() {
                instrumentor.preintercept(compiler);
                instrumentor.dointercept(null, compiler, null, null, null);
            }
        });
        // Nothing may be written into the out directory.
        assertEquals(0, _tmp.list().length);
    }

    @Test
    void moduleDirsTakeFirstFreeNumber() throws Exception {
        // module-1 is left as a gap.
        new File(_tmp, "module-0").mkdirs();
        new File(_tmp, "module-2").mkdirs();
        JavacInstrumentor instrumentor = new JavacInstrumentor(_tmp);
        // Each call takes the lowest free number and creates that directory, so 1 fills the gap
        // and the next skips the taken 2 for 3.
        assertEquals(new File(_tmp, "module-1"), instrumentor.createModuleDir());
        assertEquals(new File(_tmp, "module-3"), instrumentor.createModuleDir());
        // Only as many directories as calls are created.
        assertFalse(new File(_tmp, "module-4").exists());
    }
}
