package com.fenvenex.jsqlparser.util.validation.validator;

import com.fenvenex.jsqlparser.parser.feature.Feature;
import com.fenvenex.jsqlparser.statement.ShowStatement;

/**
 * A SHOW statement is only accepted where the target database lists Feature.show.
 */
public class ShowStatementValidator extends AbstractValidator<ShowStatement> {

	@Override
	public void validate(ShowStatement show) {
	    validateFeature(Feature.show);
	}

}
