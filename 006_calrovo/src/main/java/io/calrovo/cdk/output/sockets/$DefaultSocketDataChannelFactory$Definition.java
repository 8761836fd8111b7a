package io.calrovo.cdk.output.sockets;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Optional;

@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $DefaultSocketDataChannelFactory$Definition extends AbstractInitializableBeanDefinitionAndReference {
   public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      new LinkedHashMap(1) {
         {
            this.put("jakarta.inject.Singleton", Collections.emptyMap());
         }
      },
      new LinkedHashMap(1) {
         {
            this.put("jakarta.inject.Scope", Collections.emptyMap());
         }
      },
      new LinkedHashMap(1) {
         {
            this.put("jakarta.inject.Scope", Collections.emptyMap());
         }
      },
      new LinkedHashMap(1) {
         {
            this.put("jakarta.inject.Singleton", Collections.emptyMap());
         }
      },
      new LinkedHashMap(1) {
         {
            this.put("jakarta.inject.Scope", Arrays.asList("jakarta.inject.Singleton"));
         }
      },
      false,
      false
   );
   private static final Throwable $FAILURE_CAUSE;
   private static AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;
   private static final AbstractInitializableBeanDefinition.PrecalculatedInfo $INJECTION_METADATA;

   @Override
   public Object instantiate(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext) {
      return this.inject(
         $beanResolutionContext,
         $beanContext,
         new DefaultSocketDataChannelFactory((byte[])super.getBeanForConstructorArgument($beanResolutionContext, $beanContext, 0, null))
      );
   }

   @Override
   public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $bean) {
      DefaultSocketDataChannelFactory $instance = (DefaultSocketDataChannelFactory)$bean;
      return super.inject($beanResolutionContext, $beanContext, $instance);
   }

   public $DefaultSocketDataChannelFactory$Definition() {
      this(DefaultSocketDataChannelFactory.class, $CONSTRUCTOR);
   }

   protected $DefaultSocketDataChannelFactory$Definition(Class $beanType, AbstractInitializableBeanDefinition.MethodOrFieldReference $constructor) {
      super($beanType, $constructor, $ANNOTATION_METADATA, null, null, null, null, null, $INJECTION_METADATA, new Condition[0], new Condition[0], $FAILURE_CAUSE);
   }

   @Override
   public BeanDefinition load() {
      return new $DefaultSocketDataChannelFactory$Definition();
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
            DefaultSocketDataChannelFactory.class,
            "<init>",
            new Argument[]{
               Argument.of(
                  byte[].class,
                  "probePacket",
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
      } catch (Throwable e) {
         $FAILURE = e;
         $CONSTRUCTOR = null;
      }

      $FAILURE_CAUSE = $FAILURE;
      $INJECTION_METADATA = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.of("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);
   }
}
