package io.calrovo.cdk.command;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.AbstractInitializableBeanDefinitionAndReference;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.context.condition.Condition;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.AnnotationMetadataHierarchy;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $JdbcSourceConfiguration$MicronautFactory$JdbcSourceConfig0$Definition extends
		AbstractInitializableBeanDefinitionAndReference {
	public static final AnnotationMetadata $ANNOTATION_METADATA;

	private static Throwable $FAILURE;

	private static MethodOrFieldReference $CONSTRUCTOR;

	private static final AbstractInitializableBeanDefinition.PrecalculatedInfo INFO;

	static {
		try {
			$CONSTRUCTOR = new MethodReference(JdbcSourceConfiguration.MicronautFactory.class, "jdbcSourceConfig" , new Argument[]{
					Argument.of(ConfigurationSpecificationSupplier.class, "pojoSupplier" ,
							new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false),
							Argument.ofTypeVariable(ConfigurationSpecification.class, "T", "I")),
					Argument.of(SourceConfigurationFactory.class, "factory" ,
							new DefaultAnnotationMetadata(Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), Map.of(), Map.of("jakarta.annotation.Nonnull", Map.of()), Map.of(), false, false),
							Argument.ofTypeVariable(ConfigurationSpecification.class, "I"),
							Argument.ofTypeVariable(JdbcSourceConfiguration.class, "O"))},
					new DefaultAnnotationMetadata(
							Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()),
							Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", singletonClassValue()), "jakarta.inject.Scope", Map.of()),
							Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", singletonClassValue()), "jakarta.inject.Scope", Map.of()),
							Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()),
							Map.of("io.micronaut.context.annotation.DefaultScope", List.of("io.micronaut.context.annotation.Factory"), "jakarta.inject.Scope", List.of("jakarta.inject.Singleton")),
							false, false));
		}
		catch (Throwable e) {
			$FAILURE = e;
			$CONSTRUCTOR = null;
		}
		INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.ofNullable("jakarta.inject.Singleton"), false, false, true, false, false, false, false, false);
		$ANNOTATION_METADATA = new AnnotationMetadataHierarchy(new AnnotationMetadata[]{
				new DefaultAnnotationMetadata(
						Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.inject.Singleton", Map.of()),
						Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", singletonClassValue())),
						Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", singletonClassValue())),
						Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.inject.Singleton", Map.of()),
						Map.of("io.micronaut.context.annotation.DefaultScope", List.of("io.micronaut.context.annotation.Factory")),
						false, false),
				new DefaultAnnotationMetadata(
						Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()),
						Map.of("jakarta.inject.Scope", Map.of()),
						Map.of("jakarta.inject.Scope", Map.of()),
						Map.of("jakarta.annotation.Nonnull", Map.of(), "jakarta.inject.Singleton", Map.of()),
						Map.of("jakarta.inject.Scope", List.of("jakarta.inject.Singleton")),
						false, false)});
	}

	@Override
	public Object instantiate(BeanResolutionContext beanResolutionContext,
			BeanContext beanContext) {
		final Object dependedFactory1_ = ((DefaultBeanContext) beanContext).getBean(beanResolutionContext, JdbcSourceConfiguration.MicronautFactory.class, null);
		beanResolutionContext.markDependentAsFactory();		final Object $instance = dependedFactory1_;

		Object result = ((JdbcSourceConfiguration.MicronautFactory) $instance).jdbcSourceConfig( (ConfigurationSpecificationSupplier) super.getBeanForConstructorArgument(beanResolutionContext, beanContext, 0, null) , (SourceConfigurationFactory) super.getBeanForConstructorArgument(beanResolutionContext, beanContext, 1, null) );
		return this.inject(beanResolutionContext, beanContext, result);
	}

	@Override
	public Object inject(BeanResolutionContext beanResolutionContext,
			BeanContext beanContext, Object beanInstance) {
		JdbcSourceConfiguration jdbcSourceConfiguration = (JdbcSourceConfiguration) beanInstance;

		return super.inject(beanResolutionContext, beanContext, beanInstance);
	}

	static AnnotationClassValue singletonClassValue() {
		try {
			return new AnnotationClassValue<>(Singleton.class);
		}
		catch (Throwable t) {
			return new AnnotationClassValue<>("jakarta.inject.Singleton");
		}
	}

	public $JdbcSourceConfiguration$MicronautFactory$JdbcSourceConfig0$Definition() {
		this(JdbcSourceConfiguration.class, $CONSTRUCTOR);
	}

	protected $JdbcSourceConfiguration$MicronautFactory$JdbcSourceConfig0$Definition(
			Class<?> beanType, MethodOrFieldReference constructorReference) {
		super(beanType, constructorReference, $ANNOTATION_METADATA, null, null, null, null, null, INFO, new Condition[0], new Condition[0], $FAILURE);
	}

	@Override
	public boolean isEnabled(BeanContext beanContext) {
		return true;
	}

	@Override
	public boolean isEnabled(BeanContext beanContext,
			BeanResolutionContext context) {
		return true;
	}

	@Override
	public BeanDefinition load() {
		return new $JdbcSourceConfiguration$MicronautFactory$JdbcSourceConfig0$Definition();
	}
}
