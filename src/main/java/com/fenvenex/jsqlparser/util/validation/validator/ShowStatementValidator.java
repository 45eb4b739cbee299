/*
 * Validates a SHOW statement by passing Feature.show to the inherited validateFeature check,
 * without looking inside the statement.
 */
package com.fenvenex.jsqlparser.util.validation.validator;

import net.sf.jsqlparser.parser.feature.Feature;
import net.sf.jsqlparser.statement.ShowStatement;
import net.sf.jsqlparser.util.validation.validator.AbstractValidator;

public class ShowStatementValidator extends AbstractValidator<ShowStatement> {

	@Override
	public void validate(ShowStatement show) {
	    validateFeature(Feature.show);
	}

}
