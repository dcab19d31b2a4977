# dfbuild project definition: compiles the Groovy sources beside this file with groovyc 2.5
# (target/lib/groovy.jar, copied there by the build). Only proj_build_execute runs with the agent.
EXAMPLE_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
GROOVY_JAR="$EXAMPLE_DIR/../target/lib/groovy.jar"

proj_scm_pre() { :; }
proj_scm_execute() { :; }
proj_scm_post() { :; }

proj_build_pre() {
    rm -rf "$EXAMPLE_DIR/build"
}

proj_build_execute() {
    cd "$EXAMPLE_DIR" &&
    java -cp "$GROOVY_JAR" org.codehaus.groovy.tools.FileSystemCompiler \
        -d build/classes -cp "$GROOVY_JAR" src/com/acme/Greeter.groovy src/Hello.groovy
}

proj_build_post() { :; }

proj_show() {
    java -cp "$EXAMPLE_DIR/build/classes:$GROOVY_JAR" Hello
}
