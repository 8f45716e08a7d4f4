/*
 * Whenever its own task reports any status other than 0, sends code 120 with a null result to the
 * owning PayTask2's payListener. Statuses from other task ids are ignored.
 */
package cn.dradaria.componentsdk.pay;

/**
 * Status listener of the owner's request.
 *
 */

class OrderStatusListener  implements StatusListener {

        final PayTask2 owner;

        OrderStatusListener(PayTask2 owner) {
            this.owner = owner;
        }

        @Override
        public void onStatusChanged(int taskid, int status) {
            if (status != 0 && taskid == owner.taskId) {
                owner.deliverResult(owner.payListener,
                        120, null);
            }
        }
    }
