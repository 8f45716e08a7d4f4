package cn.dradaria.componentsdk.pay;

/**
 * Http status listener of the owner's request.
 *
 */
class OrderHttpListener  implements HttpStatusListener {

        final PayTask2 owner;

        OrderHttpListener(PayTask2 owner) {
            this.owner = owner;
        }

        @Override
        public void onHttpStatus(int taskid, int status) {
            // Statuses from 200 to 399 inclusive count as acceptable; anything outside that range
            // reports code 120.
            if (taskid == owner.taskId && (status < 200 || status >= 400)) {
                owner.deliverResult(owner.payListener,
                        120, null);
            }
        }
    }
