package com.misarel.fsm.server.etms_mgr;

import com.misarel.genlib.util.ConfigParam;

import java.lang.reflect.Constructor;
import java.util.TimerTask;

/**
 * Holds the delay, period and TimerTask for a timer.
 */
final class TimerTaskEntry
{
   public final TimerTask task;
   public final long delay;
   public final long period;

   /**
    * Constructor from a configuration entry.
    * @param className String containing the name of the TimerTask class.
    * @param param ConfigParam containing any necessary values.
    */
   public TimerTaskEntry(ETMSOptions options, String className, ConfigParam param)
      {
      try
         {
         TimerTask task;
         Class taskClass = Class.forName(className);

         if(TimerTask.class.isAssignableFrom(taskClass))
            {
            ConfigParam subParam;

            // TIMER_PERIOD is required. When INITIAL_DELAY is missing, the first run waits one
            // period.
            if((subParam = param.getSubParam("TIMER_PERIOD")) != null)
               period = Long.parseLong(subParam.getValue());
            else
               throw new IllegalArgumentException("missing TIMER_PERIOD for "+param.toString());

            if((subParam = param.getSubParam("INITIAL_DELAY")) != null)
               delay = Long.parseLong(subParam.getValue());
            else
               delay = period;

            try
               {
               // A constructor taking (ETMSManager, ConfigParam) is preferred. The no-argument
               // constructor is used only when that one does not exist.
               Constructor taskCon = taskClass.getConstructor(
                     new Class[] {ETMSManager.class, ConfigParam.class});
               task = (TimerTask)taskCon.newInstance(
                     new Object[] {options.etmsManager, param});
               }
            catch (NoSuchMethodException nsme)
               {
               task = (TimerTask)taskClass.newInstance();
               }

            this.task = task;
            }
         else
            throw new IllegalArgumentException(className+" is not a subclass of TimerTask");
         }
      // just pass these up to the caller
      catch (Throwable e) { throw rethrow(e); }
      }

   /**
    * This is used for the heartbeat, where delay m and period n are both in milliseconds.
    */
   public TimerTaskEntry(ETMSOptions options, TimerTask t, long m, long n)
      {
      task = t;
      delay = m;
      period = n;
      }

   /** Rethrow any throwable without declaring it */
   private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
      { throw (T)e; }
   }
