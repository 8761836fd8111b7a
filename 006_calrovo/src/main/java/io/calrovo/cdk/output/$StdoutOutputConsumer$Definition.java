package io.calrovo.cdk.output;

import io.calrovo.protocol.models.v0.CalrovoMessage;
import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.annotation.DefaultImplementation;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.io.PrintStream;
import java.time.Clock;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $StdoutOutputConsumer$Definition extends AbstractInitializableBeanDefinitionAndReference {
   public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      new LinkedHashMap(2) {
         {
            this.put("io.micronaut.context.annotation.Secondary", Collections.emptyMap());
            this.put("jakarta.inject.Singleton", Collections.emptyMap());
         }
      },
      new LinkedHashMap(4) {
         {
            this.put("jakarta.inject.Qualifier", Collections.emptyMap());
            this.put("jakarta.inject.Scope", Collections.emptyMap());
         }
      },
      new LinkedHashMap(4) {
         {
            this.put("jakarta.inject.Qualifier", Collections.emptyMap());
            this.put("jakarta.inject.Scope", Collections.emptyMap());
         }
      },
      new LinkedHashMap(4) {
         {
            this.put("io.micronaut.context.annotation.DefaultImplementation", new LinkedHashMap(2) {
               {
                  this.put("name", stdoutOutputConsumerClassValue());
                  this.put("value", stdoutOutputConsumerClassValue());
               }
            });
            this.put("io.micronaut.context.annotation.Secondary", Collections.emptyMap());
            this.put("jakarta.inject.Singleton", Collections.emptyMap());
         }
      },
      new LinkedHashMap(2) {
         {
            this.put("jakarta.inject.Qualifier", Arrays.asList("io.micronaut.context.annotation.Secondary"));
            this.put("jakarta.inject.Scope", Arrays.asList("jakarta.inject.Singleton"));
         }
      },
      false,
      false
   );
   private static final Throwable $FAILURE_CAUSE;
   private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;
   private static Map $TYPE_ARGUMENTS;
   private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INJECTION_METADATA;

   @Override
   public Object instantiate(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext) {
      return this.inject(
         $beanResolutionContext,
         $beanContext,
         new StdoutOutputConsumer(
            (PrintStream)super.getBeanForConstructorArgument($beanResolutionContext, $beanContext, 0, null),
            (Clock)super.getBeanForConstructorArgument($beanResolutionContext, $beanContext, 1, null),
            ((Number)super.getPropertyPlaceholderValueForConstructorArgument(
                    $beanResolutionContext,
                    $beanContext,
                    2,
                    "${calrovo.connector.output.buffer-byte-size-threshold-for-flush:4096}"
                 ))
               .intValue()
         )
      );
   }

   @Override
   public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $bean) {
      StdoutOutputConsumer $instance = (StdoutOutputConsumer)$bean;
      return super.inject($beanResolutionContext, $beanContext, $instance);
   }

   // Falls back to the class name when the class can't be loaded.
   static AnnotationClassValue stdoutOutputConsumerClassValue() {
      try {
         return new AnnotationClassValue<>(StdoutOutputConsumer.class);
      } catch (Throwable e) {
         return new AnnotationClassValue<>("io.calrovo.cdk.output.StdoutOutputConsumer");
      }
   }

   // Falls back to the class name when the class can't be loaded.
   static AnnotationClassValue defaultImplementationClassValue() {
      try {
         return new AnnotationClassValue<>(DefaultImplementation.class);
      } catch (Throwable e) {
         return new AnnotationClassValue<>("io.micronaut.context.annotation.DefaultImplementation");
      }
   }

   public $StdoutOutputConsumer$Definition() {
      this(StdoutOutputConsumer.class, $CONSTRUCTOR);
   }

   protected $StdoutOutputConsumer$Definition(Class $beanType, AbstractInitializableBeanDefinition.MethodOrFieldReference $constructor) {
      super($beanType, $constructor, $ANNOTATION_METADATA, null, null, null, null, $TYPE_ARGUMENTS, $INJECTION_METADATA, new Condition[0], new Condition[0], $FAILURE_CAUSE);
   }

   @Override
   public BeanDefinition load() {
      return new $StdoutOutputConsumer$Definition();
   }

   @Override
   public boolean isEnabled(BeanContext beanContext) {
      return true;
   }

   @Override
   public boolean isEnabled(BeanContext beanContext, BeanResolutionContext resolutionContext) {
      return true;
   }

   static {
      Throwable $FAILURE = null;

      try {
         $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(
            StdoutOutputConsumer.class,
            "<init>",
            new Argument[]{
               Argument.of(
                  PrintStream.class,
                  "stdout",
                  new DefaultAnnotationMetadata(
                     new LinkedHashMap(1) {
                        {
                           this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                        }
                     },
                     Collections.emptyMap(),
                     Collections.emptyMap(),
                     new LinkedHashMap(1) {
                        {
                           this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                        }
                     },
                     Collections.emptyMap(),
                     false,
                     false
                  ),
                  null
               ),
               Argument.of(
                  Clock.class,
                  "clock",
                  new DefaultAnnotationMetadata(
                     new LinkedHashMap(1) {
                        {
                           this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                        }
                     },
                     Collections.emptyMap(),
                     Collections.emptyMap(),
                     new LinkedHashMap(1) {
                        {
                           this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                        }
                     },
                     Collections.emptyMap(),
                     false,
                     false
                  ),
                  null
               ),
               Argument.of(
                  Integer.TYPE,
                  "bufferByteSizeThresholdForFlush",
                  new DefaultAnnotationMetadata(
                     new LinkedHashMap(2) {
                        {
                           this.put(
                              "io.micronaut.context.annotation.Value", new LinkedHashMap(1) {
                                 {
                                    this.put("value", "${calrovo.connector.output.buffer-byte-size-threshold-for-flush:4096}");
                                 }
                              }
                           );
                           this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                        }
                     },
                     new LinkedHashMap(1) {
                        {
                           this.put("jakarta.inject.Qualifier", Collections.emptyMap());
                        }
                     },
                     new LinkedHashMap(1) {
                        {
                           this.put("jakarta.inject.Qualifier", Collections.emptyMap());
                        }
                     },
                     new LinkedHashMap(2) {
                        {
                           this.put(
                              "io.micronaut.context.annotation.Value", new LinkedHashMap(1) {
                                 {
                                    this.put("value", "${calrovo.connector.output.buffer-byte-size-threshold-for-flush:4096}");
                                 }
                              }
                           );
                           this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                        }
                     },
                     new LinkedHashMap(1) {
                        {
                           this.put("jakarta.inject.Qualifier", Arrays.asList("io.micronaut.context.annotation.Value"));
                        }
                     },
                     true,
                     false
                  ),
                  null
               )
            },
            new DefaultAnnotationMetadata(
               new LinkedHashMap(1) {
                  {
                     this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                  }
               },
               Collections.emptyMap(),
               Collections.emptyMap(),
               new LinkedHashMap(1) {
                  {
                     this.put("jakarta.annotation.Nonnull", Collections.emptyMap());
                  }
               },
               Collections.emptyMap(),
               false,
               false
            )
         );
         $TYPE_ARGUMENTS = new LinkedHashMap(4) {
            {
               this.put("io.calrovo.cdk.output.BaseStdoutOutputConsumer", new Argument[0]);
               this.put("io.calrovo.cdk.output.OutputConsumer", new Argument[0]);
               this.put("io.calrovo.cdk.output.StandardOutputConsumer", new Argument[0]);
               this.put("io.calrovo.cdk.output.StdoutOutputConsumer", new Argument[0]);
               this.put("java.lang.AutoCloseable", new Argument[0]);
               this.put("java.util.function.Consumer", new Argument[]{Argument.of(CalrovoMessage.class, "T")});
            }
         };
      } catch (Throwable e) {
         $FAILURE = e;
         $CONSTRUCTOR = null;
         $TYPE_ARGUMENTS = null;
      }

      $FAILURE_CAUSE = $FAILURE;
      $INJECTION_METADATA = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);
      DefaultAnnotationMetadata.registerAnnotationDefaults(defaultImplementationClassValue(), Collections.emptyMap());
   }
}
