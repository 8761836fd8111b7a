package io.calrovo.cdk.command;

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

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Generated(
    service = "io.micronaut.inject.BeanDefinitionReference"
)
public class $JdbcSourceConfiguration$MicronautFactory$Definition extends
		AbstractInitializableBeanDefinitionAndReference {
	public static final AnnotationMetadata $ANNOTATION_METADATA;

	private static Throwable $FAILURE;

	private static MethodOrFieldReference $CONSTRUCTOR;

	private static final AbstractInitializableBeanDefinition.PrecalculatedInfo INFO;

	static {
		try {
			$CONSTRUCTOR = new MethodReference(JdbcSourceConfiguration.MicronautFactory.class, "<init>" , null,
					new DefaultAnnotationMetadata(
							Map.of("jakarta.annotation.Nonnull", Map.of()),
							Map.of(),
							Map.of(),
							Map.of("jakarta.annotation.Nonnull", Map.of()),
							Map.of(),
							false, false));
		}
		catch (Throwable e) {
			$FAILURE = e;
			$CONSTRUCTOR = null;
		}
		INFO = new AbstractInitializableBeanDefinition.PrecalculatedInfo(Optional.empty(), false, false, true, false, false, false, false, false);
		$ANNOTATION_METADATA = new DefaultAnnotationMetadata(
				Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.inject.Singleton", Map.of()),
				Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", singletonClassValue())),
				Map.of("io.micronaut.context.annotation.DefaultScope", Map.of("value", singletonClassValue())),
				Map.of("io.micronaut.context.annotation.Factory", Map.of(), "jakarta.inject.Singleton", Map.of()),
				Map.of("io.micronaut.context.annotation.DefaultScope", List.of("io.micronaut.context.annotation.Factory")),
				false, false);
	}

	@Override
	public Object instantiate(BeanResolutionContext beanResolutionContext,
			BeanContext beanContext) {
		Object result = new JdbcSourceConfiguration.MicronautFactory();
		return this.inject(beanResolutionContext, beanContext, result);
	}

	@Override
	public Object inject(BeanResolutionContext beanResolutionContext,
			BeanContext beanContext, Object beanInstance) {
		JdbcSourceConfiguration.MicronautFactory micronautFactory = (JdbcSourceConfiguration.MicronautFactory) beanInstance;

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

	public $JdbcSourceConfiguration$MicronautFactory$Definition() {
		this(JdbcSourceConfiguration.MicronautFactory.class, $CONSTRUCTOR);
	}

	protected $JdbcSourceConfiguration$MicronautFactory$Definition(Class<?> beanType,
			MethodOrFieldReference constructorReference) {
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
		return new $JdbcSourceConfiguration$MicronautFactory$Definition();
	}
}
