// Stand-in for a Sentry Android lambda (the AAR's lambdas are private methods):
// binds the transaction to the scope unless the scope holds one already.
package g2;

import io.sentry.IScope;
import io.sentry.ITransaction;
import io.sentry.Scope;

public class TransactionCallback implements Scope.IWithTransaction {
    public final int kind;
    public final Object owner;
    public final IScope scope;
    public final ITransaction transaction;

    public TransactionCallback(Object owner, IScope scope, ITransaction transaction, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.scope = scope;
        this.transaction = transaction;
    }

    @Override
    public void accept(ITransaction current) {
        if (current == null) {
            this.scope.setTransaction(this.transaction);
        }
    }
}
