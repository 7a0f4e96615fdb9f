/*
 * Wraps one script item (kinds 1 to 6, as named by describeKind) whose text the parent engine
 * compiles on first use and caches as a primary and an alternate block. runAt and run2 both go
 * through tryCompile. tryCompile compiles each variant at most once under the item's lock and
 * reports a check error when compilation fails. runAt then runs the primary block inline or on a
 * background thread tracked in children. run2 runs the alternate block into an output buffer.
 * setName drops the primary block so the next runAt recompiles it.
 */
package app.filter.level;

import app.irc.CommandArgs;
import app.util.MutableString;
import app.util.ValueHolder;

import java.util.Vector;

public abstract class CommandItem {
   private int kind;
   public String name;
   private int line;
   public ScriptEngine engine; // parent engine
   public ScriptFile context;
   public String[] args;
   /**
    * Set only by tryCompile after a successful compile, together with the matching SoFar flag, so
    * a run never reaches the engine with a block that was not compiled.
    */
   private ScriptEngine.CompiledBlock compiled;
   private ScriptEngine.CompiledBlock compiledAlt;
   /**
    * Background threads started by runAt; each thread removes itself once its block returns.
    */
   private Vector children;
   private boolean compiledSoFar = false;
   private boolean compiledAltSoFar = false;
   public boolean disabled = false;
   /**
    * Check error left by the last failed compile; it stays until a later failure overwrites it.
    */
   private ScriptEngine.CheckError result;

   public CommandItem(int kind, String name, int line, ScriptEngine engine) {
      this.kind = kind;
      this.name = name;
      this.line = line;
      this.engine = engine;
   }

   public boolean canRun() {
      // The args are treated as group names, and the engine decides whether any of them allows the
      // item to run.
      return this.engine.groupsEnabled(this.args);
   }

   public final String argsText() {
      // Joins the args with single spaces, e.g. {"a","b"} gives "a b"; a null or empty array gives
      // null rather than "".
      if(this.args != null && this.args.length != 0) {
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < this.args.length; ++i) {
            if(i > 0) {
               buffer.append(' ');
            }

            buffer.append(this.args[i]);
         }

         return buffer.toString();
      } else {
         return null;
      }
   }

   public static String describeKind(int kind, boolean capitalized) {
      switch(kind) {
      case 1:
         if(capitalized) {
            return "Alias";
         }

         return "alias";
      case 2:
         if(capitalized) {
            return "Event handler";
         }

         return "event handler";
      case 3:
         if(capitalized) {
            return "Timer";
         }

         return "timer";
      case 4:
         if(capitalized) {
            return "Menu";
         }

         return "menu";
      case 5:
         if(capitalized) {
            return "Command Line";
         }

         return "command line";
      case 6:
         if(capitalized) {
            return "Code check";
         }

         return "code check";
      default:
         return null;
      }
   }

   public final void setName(String name) {
      // The old block is released before the name changes. Clearing compiledSoFar makes the next
      // runAt compile again under the new name; the alternate block is left as it is.
      this.release();
      this.name = name;
      this.compiled = null;
      this.compiledSoFar = false;
   }

   public abstract String commandText();

   private int tryCompile(CommandArgs commandArgs, boolean alternate) {
      // The lock keeps a background thread and a caller from compiling the same variant twice, and
      // makes each flag visible together with its block.
      synchronized(this) {
         if(alternate && !this.compiledAltSoFar || !alternate && !this.compiledSoFar) {
            ScriptEngine.CompiledBlock block;
            ValueHolder holder = new ValueHolder();
            // The engine gets mode 1 for the alternate block and 0 for the primary one. On failure
            // it returns null and may leave a CheckError in the holder, which can also be null.
            if((block = this.engine.compile(this.name, this.context, this,
            	  this.kind, this.commandText(), this.line, holder, alternate? 1 : 0)) == null) {
               this.result = (ScriptEngine.CheckError)holder.value;
               if(this.result != null) {
                  this.result.report(commandArgs);
               }

               // A failure is not remembered, because the flags stay false, so every later call
               // compiles again and reports again.
               return 1;
            } else {
               if(alternate) {
                  this.compiledAltSoFar = true;
                  this.compiledAlt = block;
               } else {
                  this.compiledSoFar = true;
                  this.compiled = block;
               }

               return 0;
           }
         } else {
        	 // Already compiled: returns 0 without calling the engine.
        	 return 0;
         }
      }
   }

   /**
    * Returns 1 when the alternate block fails to compile; otherwise returns the engine's status,
    * with any text written to output.
    */
   public final int run2(CommandArgs commandArgs, StringBuffer output) {
	   int status;
	   if((status = this.tryCompile(commandArgs, true)) != 0) {
		   return status;
	   } else {
		   return this.engine.runCompiled(this.compiledAlt, commandArgs, output);
	   }
   }

   public final int runAt(CommandArgs commandArgs, int level, MutableString value, boolean background) {
      // Clearing the value first means a caller sees null when compilation fails or the depth
      // limit stops the run.
      if(value != null) {
         value.value = null;
      }

      int status;
      if((status = this.tryCompile(commandArgs, false)) != 0) {
         return status;
      } else if(level >= this.engine.maxDepth) {
         commandArgs.parent.sendMessage("Max alias depth reached!", commandArgs);
         return 9;
      } else {
         // A background run returns 0 at once. The block's own status is discarded, and value is
         // filled later by the thread, if at all.
         if(background) {
            if(this.children == null) {
               this.children = new Vector();
            }

            BackgroundRun run = new BackgroundRun(this.compiled, commandArgs, level, value);
            this.children.addElement(run);
            // Priority 3 is below Thread.NORM_PRIORITY (5), so script threads yield to normal
            // threads.
            run.setPriority(3);
            run.start();
            status = 0;
         } else {
            status = this.engine.runBlock(this.compiled, commandArgs, level, value);
         }

         return status;
      }
   }

   public final void release() {
      this.engine.release(this.compiled);
   }

   final class BackgroundRun extends Thread {
      private ScriptEngine.CompiledBlock compiled;
      private CommandArgs args;
      private int depth;
      private MutableString value;

      public BackgroundRun(ScriptEngine.CompiledBlock compiled, CommandArgs args, int depth, MutableString value) {
         this.compiled = compiled;
         this.args = args;
         this.depth = depth;
         this.value = value;
      }

      /**
       * Runs the block captured at start time, so a later setName does not affect a run already in
       * progress, then removes the thread from the owner's children.
       */
      public final void run() {
         CommandItem.this.engine.runBlock(this.compiled, this.args, this.depth, this.value);
         CommandItem.this.children.removeElement(this);
      }
   }
}
