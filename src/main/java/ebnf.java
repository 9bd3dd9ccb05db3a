/*
 * Turns an EBNF-style grammar file into a recursive-descent parser in Parser.java and a JFlex
 * scanner spec in Lexer.flex. lex() splits the grammar into tokens and collects three things along
 * the way: the verbatim %% block, the distinct quoted literals, and the named regular-expression
 * declarations. parse() walks that token list, and production() and expression() turn each rule
 * into the Java source of a boolean method that moves a shared offset. Each parenthesised or
 * bracketed group becomes a numbered helper method through add_temp_prod(). emit() must run after
 * lex() and parse(), because it writes out the lists they filled.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.util.LinkedList;
import java.util.Stack;

public class ebnf implements Runnable {

   /**
    * Kinds of grammar token: OPERATOR values are the punctuation strings themselves, TERMINAL
    * values keep their surrounding quotes, CODE holds the text between <% and %>, and
    * REGULAR_EXPRESSION holds the trimmed declaration name.
    */
   public enum token_type {
      OPERATOR,
      NONTERMINAL,
      TERMINAL,
      CODE,
      REGULAR_EXPRESSION
   }

   public class Token {
      public String         value;
      public token_type     type_code;
   }

   /**
    * The name becomes a constant in the generated token_type enum and sym class. The expr still
    * has its first and last delimiter characters, which emit_lexer strips.
    */
   public class RegExp {
      public String         name;
      public String         expr;

      public RegExp(String name, String expr) {
         this.name = name;
         this.expr = expr;
      }
   }

   /**
    * Filled by lex() in input order; parse() reads it through offset.
    */
   private LinkedList< Token >          token_list;
   /**
    * Complete Java method sources, one per rule and one per helper, in the order they finish.
    */
   private LinkedList< String >         production_list;
   private LinkedList< RegExp >         regex_list;
   /**
    * Distinct quoted literals in first-seen order; a literal's index here becomes its scanner
    * symbol number.
    */
   private LinkedList< String >         const_list;
   private String                       file_name;
   /**
    * Index into token_list of the next token to parse; it is advanced only while parsing the
    * grammar, not by the generated code.
    */
   private int                          offset;
   private PrintWriter                  out;
   /**
    * Body of the method currently being generated; expression() swaps it out while a nested group
    * is built.
    */
   private StringBuffer                 prod;
   /**
    * Number that the next production__ helper will get; helpers are numbered from 0.
    */
   private int                          prod_count;
   private boolean                      get_ret;
   /**
    * Nesting depth is tracked, but get_indent() ignores it.
    */
   private int                          indent;
   /**
    * Text of the %% ... %% block, copied unchanged into the Parser class body.
    */
   private StringBuffer                 parser;
   private boolean                      debug;
   private boolean                      gen_main;

   public ebnf(String file_name, boolean debug, boolean gen_main) {
      this.token_list = new LinkedList< Token >();
      this.production_list = new LinkedList< String >();
      this.regex_list = new LinkedList< RegExp >();
      this.const_list = new LinkedList< String >();
      this.offset = 0;
      // Only a default; emit_parser replaces it with a writer on Parser.java.
      this.out = new PrintWriter(new OutputStreamWriter(System.out));
      this.prod_count = 0;
      this.parser = new StringBuffer();
      this.file_name = file_name;
      this.indent = 0;
      this.debug = debug;
      this.gen_main = gen_main;
   }

   // Generated code is emitted without indentation.
   public String get_indent() {
      return "";
   }

   /**
    * Ends the generator process with exit status 1, so callers never get control back after a
    * grammar error.
    */
   public void error(String message) {
      System.err.println("error: " + message);
      System.exit(1);
   }

   /**
    * Returns the next byte without consuming it, by reading it and pushing it back.
    */
   public int peek(PushbackInputStream in) throws IOException {
      int ret = in.read();
      in.unread(ret);
      return ret;
   }

   /**
    * Reads the grammar byte by byte. Whitespace and any character not handled below are skipped,
    * so only bracketed names, quoted literals, code blocks and the listed punctuation produce
    * tokens.
    */
   public void lex() throws IOException {
      PushbackInputStream in = new PushbackInputStream(
         new FileInputStream(this.file_name));
      String token = new String();

      for(int c = in.read(); c != -1; c = in.read()) {
         // A %% ... %% block goes straight into parser and produces no token.
         if(c == '%' && peek(in) == '%') {
            in.read();
            for(int d = in.read(); d != -1; d = in.read()) {
               if(d == '%' && peek(in) == '%')
                  break;
               this.parser.append((char)d);
            }
            // The loop stopped on the first % of the closing pair, so this consumes the second.
            in.read();
         }
         else if(c == '<') {
            // A <% ... %> block becomes one CODE token holding everything in between.
            if(peek(in) == '%') {
               in.read();
               for(int d = in.read(); d != -1; d = in.read()) {
                  if(d == '%' && peek(in) == '>')
                     break;
                  token += (char)d;
               }
               in.read();
               Token new_tok = new Token();
               new_tok.value = token;
               new_tok.type_code = token_type.CODE;
               this.token_list.add(new_tok);
            }
            else {
               // Anything else in angle brackets is a nonterminal name, unless a colon turns it
               // into a regular-expression declaration.
               token_type type_code = token_type.NONTERMINAL;

               for(int d = in.read(); d != -1; d = in.read()) {
                  if(d == '>') {
                     break;
                  }
                  else if(d == ':') {
                     type_code = token_type.REGULAR_EXPRESSION;
                     String expr = new String();
                     for(d = in.read(); d != -1; d = in.read()) {
                        if(d == '>') {
                           break;
                        }
                        else
                           expr += (char)d;
                     }
                     token = token.trim();
                     expr = expr.trim();
                     this.regex_list.add(new RegExp(token,expr));
                     break;
                  }
                  else
                     token += (char)d;
               }
               // A declaration still adds a token, and parse() later skips it through
               // regular_expression(). A plain nonterminal keeps its name untrimmed.
               Token new_tok = new Token();
               new_tok.value = token;
               new_tok.type_code = type_code;
               this.token_list.add(new_tok);
            }
            // token is shared by the bracket branches, so it is cleared before the next token
            // starts.
            token = "";
         }
         else if(c == '\"') {
            for(int d = in.read(); d != -1; d = in.read()) {
               if(d == '\"')
                  break;
               token += (char)d;
            }
            // The quotes are put back so that the value is a ready-made Java and JFlex string
            // literal, for example "begin" with its quotes.
            token = "\"" + token + "\"";
            Token new_tok = new Token();
            new_tok.value = token;
            new_tok.type_code = token_type.TERMINAL;
            this.token_list.add(new_tok);
            // Each literal is recorded once, however often it appears, so each one gets a single
            // scanner rule and symbol number.
            boolean found = false;
            for(int i = 0; i < const_list.size(); i++) {
               if(const_list.get(i).equals(token)) {
                  found = true;
                  break;
               }
            }
            if(!found)
               const_list.add(token);
            token = "";
         }
         else if(c == '*') {
            Token new_tok = new Token();
            new_tok.value = "*";
            new_tok.type_code = token_type.OPERATOR;
            this.token_list.add(new_tok);
         }
         else if(c == '+') {
            Token new_tok = new Token();
            new_tok.value = "+";
            new_tok.type_code = token_type.OPERATOR;
            this.token_list.add(new_tok);
         }
         else if(c == ';') {
            Token new_tok = new Token();
            new_tok.value = ";";
            new_tok.type_code = token_type.OPERATOR;
            this.token_list.add(new_tok);
         }
         else if(c == '[') {
            Token new_tok = new Token();
            new_tok.value = "[";
            new_tok.type_code = token_type.OPERATOR;
            this.token_list.add(new_tok);
         }
         else if(c == ']') {
            Token new_tok = new Token();
            new_tok.value = "]";
            new_tok.type_code = token_type.OPERATOR;
            this.token_list.add(new_tok);
         }
         else if(c == '|') {
            Token new_tok = new Token();
            new_tok.value = "|";
            new_tok.type_code = token_type.OPERATOR;
            this.token_list.add(new_tok);
         }
         else if(c == '(') {
            Token new_tok = new Token();
            new_tok.value = "(";
            new_tok.type_code = token_type.OPERATOR;
            this.token_list.add(new_tok);
         }
         else if(c == ')') {
            Token new_tok = new Token();
            new_tok.value = ")";
            new_tok.type_code = token_type.OPERATOR;
            this.token_list.add(new_tok);
         }
         else if(c == ':') {
            int d = in.read();
            if(d == ':') {
               int e = in.read();
               if(e == '=') {
                  Token new_tok = new Token();
                  new_tok.value = "::=";
                  new_tok.type_code = token_type.OPERATOR;
                  this.token_list.add(new_tok);
               }
               else
                  error("bad token...");
            }
            else
               error("bad token...");
         }
      }
      in.close();
   }

   /**
    * An offset outside the list gives false rather than throwing, so callers can probe past the
    * end.
    */
   public boolean match(String str, int offset) {
      boolean ret = false;
      if(offset < this.token_list.size() && offset >= 0){
         Token temp = this.token_list.get(offset);
         ret = temp.value.equals(str);
      }
      return ret;
   }

   public boolean match(token_type code, int offset) {
      boolean ret = false;
      if(offset < this.token_list.size() && offset >= 0){
         Token temp = this.token_list.get(offset);
         ret = temp.type_code == code;
      }
      return ret;
   }

   /**
    * True when every character is an uppercase letter or underscore, so ID_NUM gives true and Id
    * gives false. An empty string also gives true.
    */
   public boolean is_upper(String str) {
      boolean ret = true;

      for(int i = 0; i < str.length(); i++) {
         if(!Character.isUpperCase(str.charAt(i)) && str.charAt(i) != '_') {
            ret = false;
            break;
         }
      }
      return ret;
   }

   /**
    * Generates code for one right-hand side, from offset up to a ; ] or ) that it leaves
    * unconsumed. Each element of a sequence opens a nested if block, and the next element goes
    * inside it, so ret = true in the innermost block is reached only when the whole sequence
    * matched. The | operator closes the blocks and starts a new alternative guarded by if(!ret).
    * Returns false if it meets a token it does not handle.
    */
   public boolean expression() {
      boolean ret = true;
      int count = 0;
      // Each entry is the closing text for one open block; count is how many of them belong to the
      // current alternative.
      Stack< String > stack = new Stack< String >();

      while(ret && this.offset < this.token_list.size()) {
         if(match("(",this.offset)) {
            this.offset++;
            // The recursion and add_temp_prod both replace this.prod, so the outer buffer and
            // depth are kept in locals and restored afterwards.
            StringBuffer prod = this.prod;
            int indent = this.indent;
            this.indent = 1;
            this.prod = new StringBuffer();
            if(expression()) {
               // add_temp_prod has already advanced prod_count, which is why the code below calls
               // production__ with prod_count-1.
               add_temp_prod(this.prod);
               this.prod = prod;
               this.indent = indent;
               if(match(")",this.offset)) {
                  this.offset++;
                  // (...)* becomes a while loop that ends before the following elements, which sit
                  // in a block after it, so zero repetitions still lets them run.
                  if(match("*",this.offset)) {
                     this.offset++;
                     this.get_ret = true;
                     if(count == 0)
                        this.prod.append(get_indent() + "if(!ret)\n");
                     this.prod.append(get_indent() + "{\n");
                     this.prod.append(get_indent() + "while(production__"
                        + (this.prod_count-1) + "());\n");
                     count++;
                     this.indent++;
                     stack.push(get_indent() + "}\n");
                  }
                  else if(match("+",this.offset)) {
                     // (...)+ needs one match before the while repeats it.
                     this.offset++;
                     this.get_ret = true;
                     if(count == 0)
                        this.prod.append(get_indent() + "if(!ret)\n");
                     this.prod.append(get_indent() + "if(production__"
                        + (this.prod_count-1) + "()) {\n");
                     this.prod.append(get_indent() + "while(production__"
                        + (this.prod_count-1) + "());\n");
                     stack.push(get_indent() + "}\n");
                     count++;
                     this.indent++;
                  }
                  else {
                     // A plain group behaves like a single element: the rest of the sequence runs
                     // only if its helper matched.
                     this.get_ret = true;
                     if(count == 0)
                        this.prod.append(get_indent() + "if(!ret)\n");
                     this.prod.append(get_indent() + "if(production__"
                        + (this.prod_count-1) + "()) {\n");
                     stack.push(get_indent() + "}\n");
                     count++;
                     this.indent++;
                  }
               }
            }
         }
         else if(match("]", this.offset)
                 || match(")",this.offset)) {
            break;
         }
         else if(match("[",this.offset)) {
            this.offset++;
            StringBuffer prod = this.prod;
            this.prod = new StringBuffer();
            if(expression()) {
               add_temp_prod(this.prod);
               this.prod = prod;
               this.get_ret = true;
               if(count == 0)
                  this.prod.append(get_indent() + "if(!ret)\n");
               // The || true means the block is always entered. The helper still runs first and
               // consumes tokens only when it matches, which makes the group optional.
               this.prod.append(get_indent() + "if(production__"
                  + (this.prod_count-1) + "() || true) {\n");
               this.indent++;
               if(match("]",this.offset))
                  this.offset++;
               stack.push("}\n");
               count++;
            }
         }
         else if(match(token_type.NONTERMINAL, this.offset)
                 && is_upper(this.token_list.get(this.offset).value)) {
            if(count == 0)
               this.prod.append(get_indent() + "if(!ret)\n");
            this.prod.append(get_indent() + "if(match(token_type." +
               this.token_list.get(this.offset).value+",offset)) {\n");
            this.indent++;
            this.prod.append(get_indent() + "offset++;\n");
            this.offset++;
            count++;
            StringBuffer str = new StringBuffer();
            str.append(get_indent() + "}\n");
            // On failure an error is reported only while err[0] is set, that is, between
            // start_error and end_error in the rule.
            str.append(get_indent() + "else if(err[0]) error(\"Expected: <"
                       + this.token_list.get(this.offset-1).value + ">\");\n");
            stack.push(str.toString());
         }
         else if(match(token_type.NONTERMINAL, this.offset)) {
            if(count == 0)
               this.prod.append(get_indent() + "if(!ret)\n");
            if(is_upper(this.token_list.get(this.offset).value)) {
               this.prod.append(get_indent() + "if(match(token_type." +
                  this.token_list.get(this.offset).value+",offset)) {\n");
               this.indent++;
               this.prod.append(get_indent() + "offset++;\n");
            }
            else {
               // These two names are calls to the generated helpers that switch error reporting on
               // and off; they get the rule's err array so they can change it.
               if(this.token_list.get(this.offset).value.equals("start_error")
                  || this.token_list.get(this.offset).value.equals("end_error"))
                  this.prod.append(get_indent() + "if(" +
                     this.token_list.get(this.offset).value + "(err)) {\n");
               else
                  this.prod.append(get_indent() + "if(" +
                     this.token_list.get(this.offset).value + "()" +
                     ") {\n");
               this.indent++;
            }
            this.offset++;
            count++;
            StringBuffer str = new StringBuffer();
            str.append(get_indent() + "}\n");
            str.append(get_indent() + "else if(err[0]) error(\"Expected: <"
                       + this.token_list.get(this.offset-1).value + ">\");\n");
            stack.push(str.toString());
         }
         else if(match(token_type.TERMINAL, this.offset)) {
            if(count == 0)
               this.prod.append(get_indent() + "if(!ret)\n");
            this.prod.append(get_indent() + "if(match(" +
                  this.token_list.get(this.offset).value+",offset)) {\n");
            this.indent++;
            this.prod.append(get_indent() + "offset++;\n");
            this.offset++;
            count++;
            StringBuffer str = new StringBuffer();
            str.append(get_indent() + "}\n");
            // The message drops the quotes: the value "begin" with quotes produces Expected:
            // begin.
            str.append(get_indent() + "else if(err[0]) error(\"Expected: "
                  + this.token_list.get(this.offset-1).value.substring(
                     1,this.token_list.get(this.offset-1).value.length()-1)
                  + "\");\n");
            stack.push(str.toString());
         }
         else if(match("|",this.offset)) {
            this.prod.append(get_indent() + "ret = true;\n");
            this.offset++;
            for(;count>0;count--) {
               this.indent--;
               String str = stack.pop();
               this.prod.append(get_indent() + str);
            }
            // A failed alternative gives back what it consumed, so the next one starts where this
            // one did.
            this.prod.append(get_indent() + "if(!ret) offset = old_offset;\n");
            count = 0;
         }
         else if(match(token_type.CODE,this.offset)){
            this.prod.append(this.token_list.get(this.offset).value);
            this.offset++;
         }
         else if(match(";",this.offset)) {
            break;
         }
         else
            ret = false;
      }
      // The success assignment for the last alternative is emitted only when the expression ended
      // on a proper terminator.
      if(match(";",this.offset) || match("]",this.offset)
         || match(")",this.offset)) {
         this.prod.append(get_indent() + "ret = true;\n");
      }
      // Closes the blocks still open from the last alternative, innermost first, since the stack
      // pops in reverse order.
      for(;count>0;count--) {
         this.indent--;
         String str = stack.pop();
         this.prod.append(get_indent() + str);
      }
      count = 0;
      return ret;
   }

   /**
    * Builds one rule method named after the nonterminal, for example <expr> ::= ... ; becomes
    * public boolean expr(). Returns true only when the closing ; was found and consumed, and that
    * is what keeps parse() looping.
    */
   public boolean production() {
      boolean ret = false;

      if(match(token_type.NONTERMINAL,this.offset)) {
         this.get_ret = true;
         String production = this.token_list.get(this.offset).value;
         // Progress output from the generator itself, printed once per rule found.
         System.out.println("PRODUCTION: " + this.token_list.get(this.offset).value);
         this.prod = new StringBuffer();
         this.indent = 1;
         this.prod.append("public boolean " + production + "() {\n");
         // The generated body relies on these locals: ret for success, err for error reporting,
         // reject for a code block to force failure, and old_offset for backtracking.
         this.prod.append(get_indent() + "boolean ret = false;\n");
         this.prod.append(get_indent() + "boolean err[] = new boolean[1];\n");
         this.prod.append(get_indent() + "err[0] = false;\n");
         this.prod.append(get_indent() + "boolean reject = false;\n");
         this.prod.append(get_indent() + "int old_offset = offset;\n");
         this.offset++;
         if(match("::=",this.offset)) {
            this.offset++;
            // A malformed right-hand side stops the generator at once.
            if(!expression())
               error("unable to parse production...");
            if(match(";",this.offset)) {
               this.offset++;
               ret = true;
            }
         }
         this.prod.append(get_indent() + "if(reject) ret = false;\n");
         // A failing rule rewinds to where it started, so a caller's next alternative sees the
         // same tokens.
         this.prod.append(get_indent() + "if(!ret) offset = old_offset;\n");
         if(this.debug)
            this.prod.append(get_indent() + "if(ret) System.out.println(\"" + production + "\");\n");
         this.prod.append(get_indent() + "return ret;\n");
         this.prod.append("}\n");
         // A rule is added after any helpers that its groups created; the order does not matter,
         // because Java methods can be declared in any order.
         this.production_list.add(this.prod.toString());
      }
      return ret;
   }

   /**
    * Wraps a group's body in a method named production__N, where N is the current prod_count, then
    * increments the counter. It uses the same local variables and backtracking as a rule method.
    * It leaves this.prod pointing at the new method text, so callers restore their own buffer
    * afterwards.
    */
   public void add_temp_prod(StringBuffer prod) {
      this.prod = new StringBuffer();
      int indent = this.indent;
      this.indent = 1;
      this.prod.append("public boolean production__" + this.prod_count++ + "() {\n");
      this.prod.append(get_indent() + "boolean ret = false;\n");
      this.prod.append(get_indent() + "boolean err[] = new boolean[1];\n");
      this.prod.append(get_indent() + "err[0] = false;\n");
      this.prod.append(get_indent() + "boolean reject = false;\n");
      this.prod.append(get_indent() + "int old_offset = offset;\n");
      this.prod.append(prod);
      this.prod.append(get_indent() + "if(reject) ret = false;\n");
      this.prod.append(get_indent() + "if(!ret) offset = old_offset;\n");
      this.prod.append(get_indent() + "return ret;\n");
      this.prod.append("}\n");
      this.production_list.add(this.prod.toString());
      this.indent = indent;
   }

   /**
    * Token-type declarations need no code here; they were recorded in regex_list during lex(), so
    * parsing only steps past them.
    */
   public boolean regular_expression() {
      boolean ret = false;
      if(match(token_type.REGULAR_EXPRESSION,this.offset)) {
         this.offset++;
         ret = true;
      }
      return ret;
   }

   /**
    * Stops at the first token that starts neither a rule nor a declaration; any tokens after it
    * are silently ignored.
    */
   public void parse() throws IOException {
      boolean cont;
      do {
         cont = false;
         if(production())
            cont = true;
         else if(regular_expression())
            cont = true;
      } while(cont);
   }

   /**
    * Writes Parser.java into the working directory. It emits the support classes, the token_type
    * enum, the %% text, every generated rule and helper, and fixed match, lex, parse and
    * error-reporting methods.
    */
   public void emit_parser() throws IOException, FileNotFoundException {
      this.out = new PrintWriter(
                 new OutputStreamWriter(
                 new FileOutputStream("Parser.java")));
      out.println("import java.io.*;");
      out.println("import java.util.*;");
      out.println("import java.lang.reflect.*;");
      out.println("import java_cup.runtime.*;");
      out.println();
      // The empty hooks give the generated main something to call; methods of the same name
      // written in the %% block override them.
      out.println("class SimpleParser {");
      out.println("public void init(String []args) {");
      out.println("}");
      out.println("public void emit(PrintWriter out) {");
      out.println("}");
      out.println("public void optimize() {");
      out.println("}");
      out.println("}");
      out.println();
      // The Scanner adds a Token for each match to its token_list, which lex() hands to Parser.
      out.println("class Token {");
      out.println("public String value;");
      out.println("public Parser.token_type type_code;");
      out.println();
      out.println("public Token(String value, Parser.token_type type_code) {");
      out.println("this.value = value;");
      out.println("this.type_code = type_code;");
      out.println("}");
      out.println("}");
      out.println();
      // The Scanner's %cupdebug output names each symbol number through sym. Declared tokens get
      // the numbers that emit_lexer gives them, after the literals, which have no Java name.
      out.println("class sym {");
      // With three literals and two declarations, the declarations get the numbers 3 and 4.
      for(int i=0;i<this.regex_list.size();i++)
         out.println("public static final int " + this.regex_list.get(i).name + " = "
                     + (this.const_list.size() + i) + ";");
      out.println("}");
      out.println();
      out.println("public class Parser extends SimpleParser {");
      out.println();
      // UNKNOWN comes first and is the type the scanner gives literals and stray characters, so
      // those never match a declared token type.
      out.println("public enum token_type {");
      out.println("UNKNOWN,");
      for(int i=0;i<this.regex_list.size();i++) {
         out.print(this.regex_list.get(i).name + ",");
         out.println();
      }
      out.println("}");
      out.println();
      out.println("private LinkedList< Token > token_list = new LinkedList< Token >();");
      out.println("private int offset;");
      out.println("private String file_name;");
      out.println();
      // The %% block is pasted into the class body, so its fields and methods can use offset,
      // token_list and match.
      out.println(this.parser);
      out.println();
      for(int i=0;i<this.production_list.size();i++) {
         out.print(this.production_list.get(i));
         out.println();
      }
      out.println("public Parser(String file_name) {");
      out.println("this.file_name = file_name;");
      out.println("this.offset = 0;");
      out.println("}");
      out.println();
      // Runs the scanner until it returns its end-of-input symbol, -1, and then adopts the tokens
      // it collected.
      out.println("public boolean lex() throws IOException {");
      out.println("boolean ret = false;");
      out.println("Scanner lexer = new Scanner(new FileReader(file_name));");
      out.println("for(Symbol s = lexer.next_token(); s.sym != -1; s = lexer.next_token()) ;");
      out.println("token_list = lexer.token_list;");
      out.println("return ret;");
      out.println("}");
      out.println();
      // The generated error() only prints, so a parse continues after reporting.
      out.println("public void error(String message) {");
      out.println("System.err.println(\"Error: \" + message);");
      out.println("}");
      out.println();
      out.println("public boolean parse() {");
      out.println("boolean ret = false;");
      // The grammar must define a production named start, which is the entry point. The input
      // parses only if start uses all of its tokens.
      out.println("ret = start() && offset == token_list.size();");
      out.println("return ret;");
      out.println("}");
      out.println();
      // Literal tokens are compared by text, which is why terminals are emitted as
      // match("text",offset).
      out.println("public boolean match(String value, int offset) {");
      out.println("boolean ret = false;");
      out.println("if(offset < token_list.size()) {");
      out.println("String temp = token_list.get(offset).value;");
      out.println("ret = temp.equals(value);");
      if(this.debug)
         out.println("if(ret) System.out.println(\"match: \" + value);");
      out.println("}");
      out.println("return ret;");
      out.println("}");
      out.println();
      out.println("public boolean match(token_type value, int offset) {");
      out.println("boolean ret = false;");
      out.println("if(offset < token_list.size()) {");
      out.println("Token temp = token_list.get(offset);");
      out.println("ret = value == temp.type_code;");
      if(this.debug)
         out.println("if(ret) System.out.println(\"match: \" + temp.value);");
      out.println("}");
      out.println("return ret;");
      out.println("}");
      out.println();
      // start_error and end_error always return true, so they never block a sequence; they only
      // turn err[0] on or off for the rule that calls them.
      out.println("public boolean start_error(boolean err[]) {");
      out.println("boolean ret = true;");
      out.println("err[0] = true;");
      out.println("return ret;");
      out.println("}");
      out.println();
      out.println("public boolean end_error(boolean err[]) {");
      out.println("boolean ret = true;");
      out.println("err[0] = false;");
      out.println("return ret;");
      out.println("}");
      out.println();
      // With -no_main, no main is generated and the parser must be driven from other code.
      if(this.gen_main) {
         out.println("public static void main(String args[]) throws IOException,FileNotFoundException {");
         out.println("Parser parser = new Parser(args[0]);");
         out.println("parser.init(args);");
         out.println("parser.lex();");
         out.println("if(parser.parse()) {");
         out.println("parser.optimize();");
         // Closed here, so what emit() writes reaches a.out.asm.
         out.println("PrintWriter out = new PrintWriter(new FileWriter(\"a.out.asm\"));");
         out.println("parser.emit(out);");
         out.println("out.close();");
         out.println("System.out.println(\"parse successful...\\n\");");
         out.println("}");
         out.println("else");
         out.println("System.out.println(\"parse not successful...\\n\");");
         out.println("}");
         out.println();
      }
      out.println("}");
      out.flush();
      out.close();
   }

   public void emit() throws IOException, FileNotFoundException {
      emit_parser();
      emit_lexer();
   }

   /**
    * Writes Lexer.flex as a JFlex spec. It has one rule per distinct literal, then one per
    * declared expression, then rules for whitespace, other characters and end of input. Each rule
    * appends a Token to the scanner's token_list and returns a Symbol whose number lines up with
    * the sym class.
    */
   public void emit_lexer() throws IOException, FileNotFoundException {
      PrintStream out = new PrintStream(
                        new FileOutputStream("Lexer.flex"));
      out.println("import java_cup.runtime.*;");
      out.println("import java.util.*;");
      out.println();
      out.println("%%");
      out.println("%public");
      out.println("%class Scanner");
      out.println("%unicode");
      out.println("%line");
      out.println("%column");
      // %cup makes next_token() return java_cup Symbol objects, which the generated lex() loop
      // tests for -1.
      out.println("%cup");
      out.println("%cupdebug");
      out.println("%{");
      out.println();
      out.println("LinkedList< Token > token_list = new LinkedList< Token >();");
      out.println();
      out.println("private Symbol symbol(int type) {");
      out.println("   return null;");
      out.println("}");
      out.println();
      out.println("private Symbol symbol(int type, Object value) {");
      out.println("   return null;");
      out.println("}");
      out.println();
      out.println("%}");
      out.println("%%");
      out.println();
      int i = 0;
      // Literals come before the declared expressions because JFlex breaks a tie in match length
      // in favour of the earlier rule, so a keyword wins over an identifier pattern of the same
      // length.
      for(i = 0; i < this.const_list.size(); i++) {
         String temp = this.const_list.get(i);
         out.println(temp + "   { token_list.add(new Token("
                     + this.const_list.get(i)
                     + ",Parser.token_type.UNKNOWN)); return new Symbol("
                     + i + ", yyline, yycolumn, "
                     + this.const_list.get(i) + ");}");
         out.flush();
      }
      for(int j = 0; j < this.regex_list.size(); j++) {
         String temp = this.regex_list.get(j).expr;
         // Strips the first and last characters of the stored expression, so "[a-z]+" with its
         // quotes becomes the JFlex pattern [a-z]+.
         temp = temp.substring(1,temp.length()-1);
         out.println(temp + "   { token_list.add(new Token(yytext(),Parser.token_type."
                     + this.regex_list.get(j).name
                     + ")); return new Symbol("
                     + (i+j) + ", yyline, yycolumn, "
                     + "yytext()" + ");}");
         out.flush();
      }
      // Whitespace is matched and dropped, producing no token.
      out.println("[\\r\\n\\t ] { }");
      // Any other character becomes a token that no element matches, so the parse fails instead
      // of the Scanner throwing.
      out.println("[^] { token_list.add(new Token(yytext(),Parser.token_type.UNKNOWN)); }");
      // -1 is the number the generated lex() loop stops on.
      out.println("<<EOF>> {  return new Symbol(-1, yyline, yycolumn, yytext()); }");
      out.close();
   }

   @Override
   public void run() {
      try {
         lex();
         parse();
         emit();
      }
      catch(IOException e) {
         System.err.println(e.getMessage());
         System.exit(1);
      }
   }

   /**
    * -g adds match and rule tracing to the generated parser, and -no_main leaves out its main. Any
    * other argument is taken as the grammar file, and the last one given wins.
    */
   public static void main(String[] args) {
      boolean debug = false;
      String filename = "";
      boolean gen_main = true;

      for(int i = 0; i<args.length;i++) {
         if(args[i].equals("-g"))
            debug = true;
         else if(args[i].equals("-no_main"))
            gen_main = false;
         else
            filename = args[i];
      }
      if(filename.equals("")) {
         System.err.println("usage: ebnf [ -g | -no_main ] <grammar-file>");
         System.exit(1);
      }
      (new ebnf(filename,debug,gen_main)).run();
   }
}
