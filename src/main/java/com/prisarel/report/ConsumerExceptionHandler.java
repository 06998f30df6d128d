package com.prisarel.report;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Passes the error to the consumer and returns null, so it can stand where a recovery Function is
 * expected.
 */
class ConsumerExceptionHandler implements Function {
   final Consumer consumer;
   final Promise promise;

   public Object handle(Throwable error) {
      this.consumer.accept(error);
      return null;
   }

   @Override
   public Object apply(Object value) {
      // A value that is not a Throwable throws ClassCastException here.
      return this.handle((Throwable)value);
   }

   ConsumerExceptionHandler(Promise promise, Consumer consumer) {
      this.promise = promise;
      this.consumer = consumer;
   }
}
