package io.calrovo.cdk.output.sockets;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Optional;

@Generated(service = "io.micronaut.inject.BeanDefinitionReference")
public class $ProbePacketFactory$Definition extends AbstractInitializableBeanDefinitionAndReference {
   public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      new LinkedHashMap(2) {
         {
            this.put("io.micronaut.context.annotation.Factory", Collections.emptyMap());
            this.put("jakarta.inject.Singleton", Collections.emptyMap());
         }
      },
      new LinkedHashMap(2) {
         {
            this.put("io.micronaut.context.annotation.DefaultScope", new LinkedHashMap(1) {
               {
                  this.put("value", singletonClassValue());
               }
            });
         }
      },
      new LinkedHashMap(2) {
         {
            this.put("io.micronaut.context.annotation.DefaultScope", new LinkedHashMap(1) {
               {
                  this.put("value", singletonClassValue());
               }
            });
         }
      },
      new LinkedHashMap(2) {
         {
            this.put("io.micronaut.context.annotation.Factory", Collections.emptyMap());
            this.put("jakarta.inject.Singleton", Collections.emptyMap());
         }
      },
      new LinkedHashMap(1) {
         {
            this.put("io.micronaut.context.annotation.DefaultScope", Arrays.asList("io.micronaut.context.annotation.Factory"));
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
      return this.inject($beanResolutionContext, $beanContext, new ProbePacketFactory());
   }

   @Override
   public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $bean) {
      ProbePacketFactory $instance = (ProbePacketFactory)$bean;
      return super.inject($beanResolutionContext, $beanContext, $instance);
   }

   // Falls back to the class name when the class can't be loaded.
   static AnnotationClassValue singletonClassValue() {
      try {
         return new AnnotationClassValue<>(Singleton.class);
      } catch (Throwable e) {
         return new AnnotationClassValue<>("jakarta.inject.Singleton");
      }
   }

   public $ProbePacketFactory$Definition() {
      this(ProbePacketFactory.class, $CONSTRUCTOR);
   }

   protected $ProbePacketFactory$Definition(Class $beanType, AbstractInitializableBeanDefinition.MethodOrFieldReference $constructor) {
      super($beanType, $constructor, $ANNOTATION_METADATA, null, null, null, null, null, $INJECTION_METADATA, new Condition[0], new Condition[0], $FAILURE_CAUSE);
   }

   @Override
   public BeanDefinition load() {
      return new $ProbePacketFactory$Definition();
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
            ProbePacketFactory.class,
            "<init>",
            null,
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
      $INJECTION_METADATA = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.empty(), false, false, true, false, false, false, false, false);
   }
}
