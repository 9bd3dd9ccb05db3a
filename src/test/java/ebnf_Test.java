/*
 * Tests the ebnf parser generator end to end by running each tool as a child process of the JDK
 * that runs the tests, inside a fresh temporary folder per test. Each test writes a grammar, and
 * build turns it into compiled classes through ebnf, JFlex and javac. The generated Parser or
 * Scanner is then run on an input file, and the test checks its output or the files it leaves. The
 * field exit_code is overwritten by every run call, so a test must read it right after the call it
 * checks.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ebnf, JFlex, javac and the generated parser as the README does, each as a child process in
 * a temporary folder.
 */
public class ebnf_Test {
   /**
    * Uses the running JDK's tools so every child process gets the same java and javac.
    */
   static final String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
   /**
    * The trailing "*" is a classpath wildcard that matches every jar in target/lib, where JFlex is
    * expected.
    */
   static final String lib = Path.of("target", "lib").toAbsolutePath() + File.separator + "*";
   static final String classes = Path.of("target", "classes").toAbsolutePath().toString();
   /**
    * The "." entry comes first so the classes generated in the temporary folder, the child's
    * working directory, are found.
    */
   static final String generated_cp = "." + File.pathSeparator + lib;

   @TempDir
   Path dir;

   /**
    * Holds only the exit status of the latest process started by run.
    */
   int exit_code;

   String run(String... command) throws Exception {
      // Merging stderr into stdout lets a single read capture all messages in order.
      Process process = new ProcessBuilder(command).directory(this.dir.toFile())
         .redirectErrorStream(true).start();
      // Reading to the end before waitFor keeps the child from stalling on a full output pipe.
      String output = new String(process.getInputStream().readAllBytes());
      this.exit_code = process.waitFor();
      return output;
   }

   /**
    * Flags go before the grammar file name. The exit code is left unchecked so that error tests
    * can inspect it.
    */
   String ebnf(String grammar, String... flags) throws Exception {
      Files.writeString(this.dir.resolve("g.ebnf"), grammar);
      List< String > command = new ArrayList< String >(List.of(bin + "java", "-cp", classes, "ebnf"));
      command.addAll(List.of(flags));
      command.add("g.ebnf");
      return run(command.toArray(new String[0]));
   }

   /**
    * The order is required: JFlex reads the Lexer.flex that ebnf writes, and javac compiles the
    * Scanner.java that JFlex writes. Each step passes the tool's output as the assertion message.
    */
   void build(String grammar, String... flags) throws Exception {
      String output = ebnf(grammar, flags);
      assertEquals(0, this.exit_code, output);
      output = run(bin + "java", "-cp", lib, "jflex.Main", "Lexer.flex");
      assertEquals(0, this.exit_code, output);
      output = run(bin + "javac", "-cp", lib, "Parser.java", "Scanner.java");
      assertEquals(0, this.exit_code, output);
   }

   /**
    * The input always goes to in.txt, whose name is passed as the single argument.
    */
   String run_on(String main, String input) throws Exception {
      Files.writeString(this.dir.resolve("in.txt"), input);
      return run(bin + "java", "-cp", generated_cp, main, "in.txt");
   }

   static String example() throws Exception {
      // The path is resolved against the test JVM's working directory, not the temporary folder.
      return Files.readString(Path.of("example", "calc.ebnf"));
   }

   @Test
   void parses_declared_tokens_and_literals() throws Exception {
      build(example());
      assertTrue(run_on("Parser", "1 + 2").startsWith("parse successful..."));
      assertTrue(run_on("Parser", "+ 2").startsWith("parse not successful..."));
      assertTrue(run_on("Parser", "1 2").startsWith("parse not successful..."));
      assertTrue(run_on("Parser", "1 + x").startsWith("parse not successful..."));
   }

   @Test
   void code_and_emit_write_a_out_asm() throws Exception {
      build(example());
      run_on("Parser", "1 + 2 + 39");
      // For the input "1 + 2 + 39", 1 + 2 + 39 = 42, and the file lands in dir because that is the
      // child's working directory.
      assertEquals("total: 42\n", Files.readString(this.dir.resolve("a.out.asm")));
   }

   @Test
   void start_error_names_the_missing_element() throws Exception {
      // The input "( )" has no NUM between the parentheses, so the error names <NUM>.
      build("<NUM : /[0-9]+/>\n<start> ::= <start_error> \"(\" <NUM> \")\" <end_error> ;\n");
      String output = run_on("Parser", "( )");
      assertTrue(output.contains("Error: Expected: <NUM>"), output);
      assertTrue(output.contains("parse not successful..."), output);
   }

   @Test
   void debug_flag_traces_tokens_and_rules() throws Exception {
      build(example(), "-g");
      List< String > lines = run_on("Parser", "1 + 2").lines().toList();
      assertTrue(lines.containsAll(List.of("match: 1", "match: +", "match: 2", "start")), lines.toString());
   }

   @Test
   void no_main_parser_is_called_from_other_code() throws Exception {
      // Without a generated main, Caller drives Parser through its constructor, lex and parse.
      build(example(), "-no_main");
      assertFalse(Files.readString(this.dir.resolve("Parser.java")).contains("main("));
      Files.writeString(this.dir.resolve("Caller.java"),
         "public class Caller {\n"
         + "   public static void main(String args[]) throws Exception {\n"
         + "      for(String file : args) {\n"
         + "         Parser parser = new Parser(file);\n"
         + "         parser.lex();\n"
         + "         System.out.println(parser.parse());\n"
         + "      }\n"
         + "   }\n"
         + "}\n");
      Files.writeString(this.dir.resolve("good.txt"), "1 + 2");
      Files.writeString(this.dir.resolve("bad.txt"), "+");
      // The javac exit code is not checked here; a compile failure shows up as a mismatch in the
      // next assertion.
      run(bin + "javac", "-cp", generated_cp, "Caller.java");
      assertEquals(List.of("true", "false"),
         run(bin + "java", "-cp", generated_cp, "Caller", "good.txt", "bad.txt").lines().toList());
   }

   @Test
   void scanner_debug_main_names_declared_tokens() throws Exception {
      build("<ID : /[a-z]+/>\n<start> ::= <ID> \"=\" ;\n");
      String output = run_on("Scanner", "x =");
      assertTrue(output.contains("--x--ID--"), output);
   }

   @Test
   void loops_and_failed_alternatives_leave_the_right_offset() throws Exception {
      build("<ITEM : /[a-z]+/>\n"
         + "<start> ::= \"[\" ( <ITEM> )* \"]\" | <pair> \"x\" ;\n"
         + "<pair> ::= \"{\" ( \"x\" )+ \"}\" ;\n");
      assertTrue(run_on("Parser", "[ ]").startsWith("parse successful..."));
      assertTrue(run_on("Parser", "[ a").startsWith("parse not successful..."));
      assertTrue(run_on("Parser", "{ x } x").startsWith("parse successful..."));
      assertTrue(run_on("Parser", "{ } x").startsWith("parse not successful..."));
      // "[" matches the first alternative and "{" then fails it. The pair alternative must restart
      // at "[", so the whole input is rejected.
      assertTrue(run_on("Parser", "[ { x } x").startsWith("parse not successful..."));
   }

   @Test
   void ebnf_reports_its_own_errors() throws Exception {
      // With no arguments, ebnf prints its usage text and exits with 1.
      assertTrue(run(bin + "java", "-cp", classes, "ebnf").startsWith("usage: ebnf"));
      assertEquals(1, this.exit_code);
      assertTrue(ebnf("<start> : ;").startsWith("error: bad token..."));
      assertEquals(1, this.exit_code);
   }
}
