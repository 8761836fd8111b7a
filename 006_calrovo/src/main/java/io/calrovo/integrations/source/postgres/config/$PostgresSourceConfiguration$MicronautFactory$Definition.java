package io.calrovo.integrations.source.postgres.config;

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

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
  service = {"io.micronaut.inject.BeanDefinitionReference"}
)
public class $PostgresSourceConfiguration$MicronautFactory$Definition extends AbstractInitializableBeanDefinitionAndReference {
   public static final AnnotationMetadata $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
      Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.inject.Singleton", Map.of()),
      Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", loadSingletonClassValue())),
      Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", loadSingletonClassValue())),
      Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.inject.Singleton", Map.of()),
      Map.of("io.micronaut.context.annotation.DefaultScope", List.of("io.micronaut.context.annotation.Factory")),
      false,
      false
   );
   // Set only when building the constructor metadata fails
   private static Throwable $FAILURE;
   private static MethodOrFieldReference $CONSTRUCTOR;
   private static final PrecalculatedInfo $INFO;

   public $PostgresSourceConfiguration$MicronautFactory$Definition() {
      this(PostgresSourceConfiguration.MicronautFactory.class, $CONSTRUCTOR);
   }

   protected $PostgresSourceConfiguration$MicronautFactory$Definition(Class beanType, MethodOrFieldReference constructor) {
      super(
         beanType,
         constructor,
         $ANNOTATION_METADATA,
         null,
         null,
         null,
         null,
         null,
         $INFO,
         new Condition[0],
         new Condition[0],
         $FAILURE
      );
   }

   public boolean isEnabled(BeanContext beanContext) {
      return true;
   }

   public boolean isEnabled(BeanContext beanContext, BeanResolutionContext beanResolutionContext) {
      return true;
   }

   public Object instantiate(BeanResolutionContext beanResolutionContext, BeanContext beanContext) {
      return (PostgresSourceConfiguration.MicronautFactory)this.inject(
         beanResolutionContext, beanContext, new PostgresSourceConfiguration.MicronautFactory()
      );
   }

   public Object inject(BeanResolutionContext $beanResolutionContext, BeanContext $beanContext, Object $instance) {
      PostgresSourceConfiguration.MicronautFactory $bean = (PostgresSourceConfiguration.MicronautFactory)$instance;
      return super.inject($beanResolutionContext, $beanContext, $instance);
   }

   public BeanDefinition load() {
      return new $PostgresSourceConfiguration$MicronautFactory$Definition();
   }

   // Falls back to the class name when the Singleton class cannot be loaded
   static AnnotationClassValue loadSingletonClassValue() {
      try {
         return new AnnotationClassValue(Singleton.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("jakarta.inject.Singleton");
      }
   }

   static {
      try {
         $CONSTRUCTOR = new MethodReference(
            PostgresSourceConfiguration.MicronautFactory.class,
            "<init>",
            null,
            new DefaultAnnotationMetadata(
               Map.of("jakarta.annotation.Nonnull", Map.of()),
               Map.of(),
               Map.of(),
               Map.of("jakarta.annotation.Nonnull", Map.of()),
               Map.of(),
               false,
               false
            )
         );
      } catch (Throwable e) {
         $FAILURE = e;
         $CONSTRUCTOR = null;
      }

      $INFO = new PrecalculatedInfo(Optional.empty(), false, false, true, false, false, false, false, false);
   }
}
